/*
 * Collects error events, stores each as a small JSON file in a "diagnostics" folder under the
 * no-backup directory, and runs all related work on one background thread. report builds a dedupe
 * key, drops repeats within a minute, caps pending work and hands an EventReport to the executor.
 * buildEvent assembles the JSON with device metadata and up to 20 stack frames. writeEvent stores
 * it atomically while trimming the store to 40 files, and listStoredEvents prunes stale or
 * oversized files on every call. The enabled preference defaults to true; when it is off, report,
 * writeEvent and requestUpload return at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Diagnostics {
    /**
     * Bound on stored event files: writeEvent first deletes enough of the listed files that, with
     * the new one, at most 40 remain.
     */
    private static final int MAX_EVENTS = 40;
    /**
     * Fourteen days in milliseconds (1,209,600,000), measured against each file's last-modified
     * time.
     */
    private static final long MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000;
    /**
     * 16 KiB in UTF-8 bytes. An event larger than this is not written, and a stored file larger
     * than this is deleted.
     */
    private static final int MAX_EVENT_BYTES = 16 * 1024;
    /**
     * Limit on report work counted by queuedCount; once 80 are counted, further reports are
     * dropped rather than queued.
     */
    private static final int MAX_PENDING_REPORTS = 80;
    /**
     * Window, in elapsed-realtime milliseconds, in which a repeat of the same dedupe key is
     * ignored.
     */
    private static final long COOLDOWN_MS = 60_000;

    // Path segments that may be reported verbatim; any other segment is replaced by "0".
    private static final Set<String> ALLOWED_SEGMENTS = new HashSet<>(Arrays.asList(
        "app", "mobile", "start", "about", "login", "logout", "register", "cabinet", "admin",
        "teacher", "staff", "security", "api", "learn", "online", "static", "css", "js", "system",
        "errors", "profile", "schedule", "payments", "billing", "settings", "devices", "sessions",
        "reviews", "announcements", "homework", "groups", "messages", "notifications", "learning",
        "materials", "device-access", "unlock", "diagnostics", "access", "enroll", "revoke",
        "config", "state", "reauth", "change-password", "content", "pages", "leads",
        "exports", "download", "downloads"
    ));

    public static volatile Diagnostics instance;

    public final Context context;
    public final SharedPreferences prefs;
    public final File diagnosticsDir;
    public final JSONObject deviceInfo;
    /**
     * A single thread, so the periodic task, uploads, writes and report work run one at a time in
     * submission order.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by requestUpload before it queues an upload task; while it is true, further requests
     * return without queueing another.
     */
    public final AtomicBoolean sending = new AtomicBoolean(false);
    public final AtomicInteger queuedCount = new AtomicInteger();
    /**
     * Insertion-ordered map from dedupe key to the elapsed-realtime time it was last accepted,
     * guarded by locking the map itself here and in MainWebChromeClient.onConsoleMessage. A put on
     * an existing key keeps its position, so eviction drops the key inserted first.
     */
    public final LinkedHashMap<String, Long> recentKeys = new LinkedHashMap<>();
    public int retryCount;
    /**
     * Elapsed-realtime deadline; before it, requestUpload does nothing.
     */
    public volatile long blockedUntil;

    public Diagnostics(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("technical_diagnostics_v66", Context.MODE_PRIVATE);
        diagnosticsDir = new File(context.getNoBackupFilesDir(), "diagnostics");
        deviceInfo = new JSONObject();
        // Device facts are gathered once and copied into every event; an exception here leaves the
        // object partly filled.
        try {
            deviceInfo.put("app_version", "70.2.3.214308958")
                .put("version_code", 214308958)
                .put("os_release", Build.VERSION.RELEASE)
                .put("sdk_int", Build.VERSION.SDK_INT)
                .put("os_build", Build.DISPLAY)
                .put("os_incremental", Build.VERSION.INCREMENTAL)
                .put("security_patch", Build.VERSION.SECURITY_PATCH)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("target_sdk", context.getApplicationInfo().targetSdkVersion);
            // getCurrentWebViewPackage exists from API 26 and may return null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo webViewInfo = WebView.getCurrentWebViewPackage();
                if (webViewInfo != null) {
                    deviceInfo.put("webview_version", webViewInfo.versionName)
                        .put("webview_package", webViewInfo.packageName);
                }
            }
        } catch (Exception ignored) {}
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            // Default-network callbacks need API 24; a RuntimeException from registration is
            // swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cm != null) cm.registerDefaultNetworkCallback(new DiagnosticsNetworkCallback(this));
        } catch (RuntimeException ignored) {}
        // First run after 5 seconds, then 60 seconds after each run ends; a second task is queued
        // to run at once.
        executor.scheduleWithFixedDelay(new CrashReportTask(this, 0), 5, 60, TimeUnit.SECONDS);
        executor.execute(new CrashReportTask(this, 1));
    }

    public final boolean isEnabled() { return prefs.getBoolean("enabled", true); }

    /** The settings switch. Switching off also deletes the stored queue. */
    public final void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
        if (!enabled) executor.execute(new CrashReportTask(this, 3));
    }

    public static String sanitizeRoute(String raw) {
        String route = raw == null ? "" : raw;
        try {
            String path = Uri.parse(route).getPath();
            if (path == null || !path.startsWith("/")) return "";
            StringBuilder clean = new StringBuilder();
            String[] parts = path.split("/");
            // parts[0] is the empty string before the leading slash, so indexes 1 to 8 allow eight
            // segments.
            for (int i = 1; i < parts.length && i < 9; i++) {
                if (parts[i].isEmpty()) continue;
                clean.append('/').append(ALLOWED_SEGMENTS.contains(parts[i]) ? parts[i] : "0");
            }
            return clean.length() == 0 ? "/" : clean.toString();
        } catch (RuntimeException ignored) { return ""; }
    }

    /**
     * Builds one event; request_id is kept only if it is 16 to 64 hex digits, and exception_type
     * falls back to kind when there is no throwable.
     */
    public final JSONObject buildEvent(String kind, String route, int httpStatus, int errorCode, String requestId, Throwable throwable) throws JSONException {
        JSONObject event = new JSONObject();
        // 32 hex characters, also used by writeEvent as the file name.
        event.put("event_id", UUID.randomUUID().toString().replace("-", ""));
        event.put("source", "android");
        event.put("kind", kind);
        long occurredAt = System.currentTimeMillis();
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; the output is
        // UTC with milliseconds and a literal Z.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        event.put("occurred_at", formatter.format(new Date(occurredAt)));
        event.put("route", sanitizeRoute(route));
        event.put("http_status", httpStatus);
        event.put("error_code", errorCode);
        event.put("request_id", requestId != null && requestId.matches("[a-fA-F0-9]{16,64}") ? requestId : "");
        event.put("exception_type", throwable != null ? throwable.getClass().getName() : kind);
        // Copied through its JSON text, so each event gets its own metadata object.
        event.put("metadata", new JSONObject(deviceInfo.toString()));
        JSONArray frames = new JSONArray();
        if (throwable != null) {
            for (StackTraceElement element : throwable.getStackTrace()) {
                // At most 20 frames are kept. A negative line number, as for native frames, is
                // stored as 0.
                if (frames.length() >= 20) break;
                frames.put(new JSONObject()
                    .put("file", element.getFileName() == null ? "" : element.getFileName())
                    .put("function", element.getClassName() + "." + element.getMethodName())
                    .put("line", Math.max(0, element.getLineNumber()))
                );
            }
        }
        event.put("frames", frames);
        return event;
    }

    /**
     * Deletes stale or oversized files as a side effect and returns the rest sorted by
     * FileOrderComparator. A missing directory yields an empty array. Synchronized with writeEvent
     * so trimming and writing do not interleave.
     */
    public final synchronized File[] listStoredEvents() {
        File[] files = diagnosticsDir.listFiles(new DiagnosticsFileFilter());
        if (files == null) return new File[0];
        long now = System.currentTimeMillis();
        ArrayList<File> active = new ArrayList<>();
        for (File file : files) {
            if (now - file.lastModified() > MAX_AGE_MS || file.length() > MAX_EVENT_BYTES) file.delete();
            else active.add(file);
        }
        Collections.sort(active, new FileOrderComparator(0));
        return active.toArray(new File[0]);
    }

    /**
     * Queues an upload only when enabled, past blockedUntil, and with sending still false;
     * compareAndSet lets only one concurrent caller through.
     */
    public final void requestUpload() {
        if (!isEnabled() || SystemClock.elapsedRealtime() < blockedUntil
            || !sending.compareAndSet(false, true)) return;
        executor.execute(new CrashReportTask(this, 2));
    }

    public final synchronized void writeEvent(JSONObject event) throws IOException, JSONException {
        if (!isEnabled()) return;
        if (!diagnosticsDir.isDirectory() && !diagnosticsDir.mkdirs()) return;
        File[] files = listStoredEvents();
        // With n listed files, this deletes the first n − 39 in sorted order; for example, 42
        // files lose indexes 0 to 2, leaving 39 plus the new one. The trimming happens even when
        // the new event then turns out too large to write.
        for (int i = 0; i <= files.length - MAX_EVENTS; i++) files[i].delete();
        byte[] data = event.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_EVENT_BYTES) return;
        // finishWrite commits the data to the target file; on any exception, failWrite rolls back
        // the partial write and the error is rethrown.
        AtomicFile storage = new AtomicFile(new File(diagnosticsDir, event.getString("event_id") + ".json"));
        FileOutputStream output = null;
        try {
            output = storage.startWrite();
            output.write(data);
            storage.finishWrite(output);
        } catch (Exception error) {
            if (output != null) storage.failWrite(output);
            throw error;
        }
    }

    /**
     * The dedupe key ignores requestId and throwable, so two 500 errors on /cabinet/0 within 60
     * seconds produce one report.
     */
    public final void report(String kind, String route, int httpStatus, int errorCode, String requestId, Throwable throwable) {
        if (!isEnabled()) return;
        String key = kind + "|" + sanitizeRoute(route) + "|" + httpStatus + "|" + errorCode;
        synchronized (recentKeys) {
            long now = SystemClock.elapsedRealtime();
            Long last = recentKeys.get(key);
            if (last != null && now - last < COOLDOWN_MS) return;
            recentKeys.put(key, now);
            while (recentKeys.size() > 80) recentKeys.remove(recentKeys.keySet().iterator().next());
        }
        EventReport work = new EventReport(this, kind, route, httpStatus, errorCode, requestId, throwable);
        // Increments first and undoes the increment if over the cap, so a dropped report leaves
        // the count as it was.
        if (queuedCount.incrementAndGet() > MAX_PENDING_REPORTS) queuedCount.decrementAndGet();
        else executor.execute(new DeferredCall(this, work, 9));
    }
}
