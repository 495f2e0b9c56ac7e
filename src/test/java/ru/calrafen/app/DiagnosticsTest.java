/*
 * Checks, under Robolectric, how the app's Diagnostics singleton turns WebView failures, earlier
 * process exits and a settings change into JSON files in a queue directory, and how it uploads or
 * drops them. Every test starts with the portal unreachable: the default HTTPS socket factory is
 * replaced by one whose trust manager rejects every server, and online() puts the saved factory
 * back. The @After hook goes online, stops the diagnostics executor and clears the static
 * instance. Work is handed to that executor, so tests call settle() or waitFor before they read
 * the queue. The helpers files() and queued() read the queue straight from the no-backup files
 * directory.
 */
package ru.calrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.Diagnostics;

public class DiagnosticsTest extends AppHarness {
    /**
     * Diagnostics.instance is static: a fresh start needs it cleared, as a new process would have it.
     * The portal stays unreachable until a test goes online, so no timed upload empties a queue
     * under a test.
     */
    @Override
    public void startApp() throws Exception {
        // The order matters: startup builds Diagnostics, so the failing factory must already be
        // installed before super.startApp() runs.
        offline();
        super.startApp();
    }

    @After
    public void stopDiagnostics() {
        // Restores working TLS for whatever runs next, and shutdownNow stops pending tasks so no
        // write or upload from this test lands in the next one's queue.
        online();
        if (Diagnostics.instance != null) Diagnostics.instance.executor.shutdownNow();
        Diagnostics.instance = null;
    }

    @Test
    public void createdOnceAtStart() {
        Diagnostics first = Diagnostics.instance;
        assertNotNull(first);
        // A second MainActivity in the same process must reuse the instance, not replace it.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(first, Diagnostics.instance);
    }

    @Test
    public void mainFrameAndConsoleErrorsAreQueuedThrottledWithSanitizedRoutes() throws Exception {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String page = PORTAL + "/cabinet/12345/homework?token=secret";
        // The same main-frame failure given twice is expected to yield a single network_error,
        // because throttling keeps only the first.
        client.onReceivedError(activity.webView, request(page, true), error(-2));
        client.onReceivedError(activity.webView, request(page, true), error(-2));
        // A subresource failure, where isForMainFrame is false, is expected to record nothing.
        client.onReceivedError(activity.webView, request(PORTAL + "/static/app.js", false), error(-2));
        Map<String, String> headers = Collections.singletonMap("X-Request-ID", "0123456789abcdef0123");
        // A main-frame 503 whose X-Request-ID header should be copied into the event's request_id.
        client.onReceivedHttpError(activity.webView, request(PORTAL + "/learn/7", true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", headers, null));
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("secret text", PORTAL + "/static/js/42.js", 17, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("secret text", PORTAL + "/static/js/42.js", 17, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("log", PORTAL + "/static/js/42.js", 18, ConsoleMessage.MessageLevel.LOG));
        settle();

        List<JSONObject> events = queued();
        // Three events in all: the duplicate, the subresource error and the log message add none.
        assertEquals(3, events.size());
        JSONObject network = find(events, "network_error"), http = find(events, "http_error"), js = find(events, "js_error");
        // Numeric path segments become 0 and the query is stripped, so
        // /cabinet/12345/homework?token=secret becomes /cabinet/0/homework, and /static/js/42.js
        // becomes /static/js/0.
        assertEquals("/cabinet/0/homework", network.getString("route"));
        assertEquals(-2, network.getInt("error_code"));
        assertEquals("/learn/0", http.getString("route"));
        assertEquals(503, http.getInt("http_status"));
        assertEquals("0123456789abcdef0123", http.getString("request_id"));
        assertEquals("/static/js/0", js.getString("route"));
        // For console errors, error_code holds the source line, 17.
        assertEquals(17, js.getInt("error_code"));
        // Neither the query token nor the console message text may appear in any queue file.
        for (File file : files()) assertFalse(read(file).contains("secret"));
    }

    @Test
    public void resumeUploadsQueueDeletingAcceptedAndDroppingRefusedBatch() throws Exception {
        // Uploads in this test must reach the portal, so TLS is restored before anything is
        // queued.
        online();
        // Queue entries the server refuses: five older ones (a batch of their own, answered 422) and
        // one newer that shares the batch with the app's event (answered 200 without it).
        long now = System.currentTimeMillis();
        // File names are 32 hex digits, so files() counts them; ids 0 to 4 are dated ten seconds
        // back and id 5 ten seconds ahead, which makes id 5 the newer entry.
        for (int i = 0; i < 6; i++) plant(String.format("%032x", i), "{\"event_id\":\"" + String.format("%032x", i) + "\"}", now + (i < 5 ? -10_000 : 10_000));
        // The app's own event, a main-frame error -6, is the one the server accepts.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, request(PORTAL + "/cabinet", true), error(-6));
        settle();

        // The test relies on resume to start an upload, and then polls until the sending flag
        // drops.
        controller.pause().resume();
        waitFor("the upload", () -> !Diagnostics.instance.sending.get());
        List<File> left = files();
        // Only id 5 is left: the refused batch of five is dropped, the accepted app event is
        // deleted, and id 5, not accepted in a 200 answer, stays queued.
        assertEquals(1, left.size());
        assertEquals(String.format("%032x", 5) + ".json", left.get(0).getName());
    }

    @Test
    public void switchingSendingOffInSettingsSavesItAndDeletesTheQueue() throws Exception {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onReceivedError(activity.webView, request(PORTAL + "/learn", true), error(-2));
        // The event must be on disk before sending is switched off, so the test waits for the file
        // itself.
        waitFor("the event file", () -> files().size() == 1);

        // The diagnostics settings address is intercepted, returning true, and answered with a
        // dialog instead of a page load.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(PORTAL + "/mobile/diagnostics", true)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox send = find(dialog, CheckBox.class).get(0);
        assertTrue(send.isChecked());
        send.setChecked(false);
        positive(dialog);
        waitFor("the queue deleted", () -> files().isEmpty());
        // A default of true makes a missing key fail the assertion, so this proves that false was
        // written.
        assertFalse(activity.getSharedPreferences("technical_diagnostics_v66", 0).getBoolean("enabled", true));

        // With sending off, a new failure must write nothing.
        client.onReceivedError(activity.webView, request(PORTAL + "/learn/1", true), error(-2));
        settle();
        assertTrue(files().isEmpty());
        activity.pageController.showDiagnosticsSettings();
        // Reopening the settings shows the saved off state.
        assertFalse(find(ShadowAlertDialog.getLatestAlertDialog(), CheckBox.class).get(0).isChecked());
    }

    @Test
    public void earlierCrashAndAnrAreRecordedOnceOnApi30() throws Exception {
        long now = System.currentTimeMillis();
        ShadowActivityManager am = shadowOf(activity.getSystemService(ActivityManager.class));
        // A crash one minute ago, an ANR 30 s ago, a user request 20 s ago and a crash 15 days ago
        // (15*24*3600*1000 = 1,296,000,000 ms, computed in long to avoid int overflow); only the
        // first two are expected, since the last lies outside the 14-day window.
        am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, now - 60_000));
        am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, now - 30_000));
        am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_USER_REQUESTED, now - 20_000));
        am.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, now - 15L * 24 * 3600 * 1000));
        // A new process: the fresh Diagnostics reads the exit records at start.
        restart();
        // retryCount reaching 1 marks the failed offline upload at start, by which point the exits
        // are queued.
        waitFor("the exits recorded", () -> Diagnostics.instance.retryCount == 1);
        List<JSONObject> events = queued();
        assertEquals(2, events.size());
        JSONObject crash = find(events, "process_exit"), anr = find(events, "anr");
        assertEquals(ApplicationExitInfo.REASON_CRASH, crash.getJSONObject("metadata").getInt("exit_reason"));
        assertEquals("previous-process", anr.getJSONObject("metadata").getString("app_version"));

        // The same exit records seen by another start must not be recorded again, so the count
        // stays at 2.
        restart();
        waitFor("the second start", () -> Diagnostics.instance.retryCount == 1);
        assertEquals(2, queued().size());
    }

    @Test
    public void failedUploadBacksOffThenGoesWhenTheNetworkIsBack() throws Exception {
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, request(PORTAL + "/learn", true), error(-2));
        waitFor("the event file", () -> files().size() == 1);
        // Still offline, so this upload fails and sets retryCount to 1.
        controller.pause().resume();
        waitFor("the failed upload", () -> Diagnostics.instance.retryCount == 1);
        online();

        // Back online, but a resume right after the failure is held back by the backoff, so the
        // file stays.
        controller.pause().resume();
        settle();
        assertEquals(1, files().size());

        // Moving the main looper clock 61 seconds forward lets the backoff run out before the
        // network callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ConnectivityManager cm = activity.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Each registered network callback is told a network is available, which the test expects
        // to start the upload.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(cm.getActiveNetwork());
        waitFor("the upload", () -> !Diagnostics.instance.sending.get());
        assertTrue(files().isEmpty());
    }

    @Test
    public void queueKeepsAtMost40EventsOfAtMost14Days() throws Exception {
        // A file 15 days old, outside the 14-day window, is expected to be deleted when the next
        // event is written, leaving only that event.
        plant("ffffffffffffffffffffffffffffffff", "{}", System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onReceivedError(activity.webView, request(PORTAL + "/learn", true), error(-1));
        settle();
        assertEquals(1, files().size());
        // Forty distinct codes, -100 to -139, get past throttling; 41 events against a cap of 40
        // leave exactly 40 files.
        for (int i = 0; i < 40; i++) client.onReceivedError(activity.webView, request(PORTAL + "/learn", true), error(-100 - i));
        settle();
        assertEquals(40, files().size());
    }

    // --- helpers ---

    static final SSLSocketFactory ONLINE = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** The portal can't be reached: every TLS handshake fails. */
    static void offline() throws Exception {
        // Every server certificate is rejected with a CertificateException, so each
        // HttpsURLConnection handshake fails until online() runs.
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("offline"); }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
    }

    static void online() { HttpsURLConnection.setDefaultSSLSocketFactory(ONLINE); }

    /** A new process: its MainActivity builds a new Diagnostics. */
    static void restart() {
        // Without clearing the static field, MainActivity's setup would reuse the old instance, as
        // createdOnceAtStart shows.
        Diagnostics.instance.executor.shutdownNow();
        Diagnostics.instance = null;
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Waits until the diagnostics thread has done all it was given so far. */
    static void settle() throws InterruptedException {
        // The no-op finishes only after the tasks queued ahead of it on that thread.
        Future<?> done = Diagnostics.instance.executor.submit(() -> {});
        waitFor("the diagnostics thread", done::isDone);
    }

    static ApplicationExitInfo exit(int reason, long timestamp) {
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(timestamp).setStatus(11).build();
    }

    /**
     * A minimal GET request with a gesture and no headers; only the URL and the main-frame flag
     * vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * An error that carries only its code; the description is always "error".
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error"; }
        };
    }

    /**
     * The queue directory under the live instance's no-backup storage, so it resolves only while
     * Diagnostics.instance is set.
     */
    static File dir() { return new File(Diagnostics.instance.context.getNoBackupFilesDir(), "diagnostics"); }

    static List<File> files() {
        List<File> out = new ArrayList<>();
        File[] all = dir().listFiles();
        // Only 32-hex .json names count, so other files in the directory are ignored; a missing
        // directory gives null from listFiles and an empty list here.
        if (all != null) for (File file : all) if (file.getName().matches("[a-f0-9]{32}\\.json")) out.add(file);
        return out;
    }

    static List<JSONObject> queued() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (File file : files()) out.add(new JSONObject(read(file)));
        return out;
    }

    static JSONObject find(List<JSONObject> events, String kind) {
        // The first event whose kind matches is returned; if none matches, the AssertionError
        // lists every event so the failure shows what was queued.
        for (JSONObject event : events) if (kind.equals(event.optString("kind"))) return event;
        throw new AssertionError("no " + kind + " event in " + events);
    }

    static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    static void plant(String id, String json, long modified) throws Exception {
        File file = new File(dir(), id + ".json");
        // mkdirs must come before the write, and setLastModified after it, because the write
        // resets the modification time.
        dir().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
    }
}
