/*
 * Runs one diagnostics job on its owner, chosen by the action code. Code 0 requests an upload.
 * Code 1 records recent crashes and ANRs from the system exit history. Code 2 uploads stored event
 * files in batches. Any other code deletes every stored file. Action 1 saves the newest exit
 * timestamp it saw, so each exit is examined only once. Action 2 clears owner.sending when it
 * ends, whatever the outcome; it resets the retry backoff on success and lengthens it on failure.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrashReportTask implements Runnable {
    public final int action;
    public final Diagnostics owner;

    public CrashReportTask(Diagnostics owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.requestUpload();
                return;
            case 1:
                SharedPreferences prefs = owner.prefs;
                // Exit history needs API 30. Below that, or when diagnostics are disabled, nothing
                // is recorded and no upload is requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && owner.isEnabled()) {
                    try {
                        // A value of 0 on first use makes every exit from the last 14 days
                        // eligible.
                        long lastExit = prefs.getLong("last_exit", 0L);
                        ActivityManager systemService = owner.context.getSystemService(ActivityManager.class);
                        if (systemService != null) {
                            List<ApplicationExitInfo> exitReasons = Api30Helper.getExitReasons(systemService);
                            // Tracks the newest timestamp across all returned exits, not only the
                            // recorded ones, so skipped reasons are not examined again next time.
                            long latestExit = lastExit;
                            for (ApplicationExitInfo applicationExitInfo : exitReasons) {
                                latestExit = Math.max(latestExit, applicationExitInfo.getTimestamp());
                                // 1209600000 ms is 14 days; exits already seen, or older than
                                // that, are skipped.
                                if (applicationExitInfo.getTimestamp() > lastExit && System.currentTimeMillis() - applicationExitInfo.getTimestamp() <= 1209600000) {
                                    int reason = applicationExitInfo.getReason();
                                    // ANRs and crashes are reported; all other reasons are skipped.
                                    if (reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_CRASH) {
                                        // Native and Java crashes share the process_exit type; the
                                        // exit status goes into the event.
                                        JSONObject event = owner.buildEvent(reason == ApplicationExitInfo.REASON_ANR ? "anr" : "process_exit", "", 0, applicationExitInfo.getStatus(), "", null);
                                        long timestamp = applicationExitInfo.getTimestamp();
                                        // Formats the exit time as UTC ISO-8601 with milliseconds
                                        // and a literal Z.
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
                                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        event.put("occurred_at", dateFormat.format(new Date(timestamp)));
                                        // Tags the event as coming from an earlier process and
                                        // drops version_code, because the event describes that
                                        // earlier process rather than the current one.
                                        event.getJSONObject("metadata").put("exit_reason", reason).put("app_version", "previous-process").remove("version_code");
                                        owner.writeEvent(event);
                                    }
                                }
                            }
                            // Written only after the loop finishes; an exception earlier leaves
                            // last_exit unchanged, so the same exits are examined again on the
                            // next run.
                            prefs.edit().putLong("last_exit", latestExit).apply();
                            owner.requestUpload();
                            break;
                        } else {
                            break;
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                }
                break;
            case 2:
                try {
                    // With no stored files, returns before any network call and leaves the backoff
                    // state alone; finally still clears sending.
                    File[] storedEvents = owner.listStoredEvents();
                    if (storedEvents.length == 0) {
                        return;
                    }
                    // One token is fetched per run and used for every batch. A failure here goes
                    // to the backoff handler below.
                    String uploadToken = FontCompatHelper.callApi("GET", "/api/mobile/diagnostics/config", null, null, null, false, "").getString("token");
                    int batchStart = 0;
                    // Batches of 5 start at indexes 0, 5, 10 and 15, so at most 20 files are sent
                    // per run. The loop also stops if diagnostics are disabled mid-run. For
                    // example, 23 files give four batches covering 20 files and leave 3 for later.
                    while (batchStart < storedEvents.length && batchStart < 20 && owner.isEnabled()) {
                        JSONArray events = new JSONArray();
                        ArrayList batchFiles = new ArrayList();
                        for (int index = batchStart; index < Math.min(batchStart + 5, storedEvents.length); index++) {
                            File file = storedEvents[index];
                            try {
                                // A file that cannot be read or parsed is deleted and left out of
                                // the batch.
                                events.put(new JSONObject(new String(CommonUtils.readBytes(file), StandardCharsets.UTF_8)));
                                batchFiles.add(file);
                            } catch (Exception e) {
                                file.delete();
                            }
                        }
                        // A batch with no readable files sends no request.
                        if (events.length() != 0) {
                            try {
                                JSONObject response = FontCompatHelper.callApi("POST", "/api/mobile/diagnostics", new JSONObject().put("events", events), null, null, false, uploadToken);
                                JSONArray accepted = response.optJSONArray("accepted");
                                if (accepted != null) {
                                    for (int index = 0; index < accepted.length(); index++) {
                                        String eventId = accepted.optString(index, "");
                                        // Only ids the server accepts, as 32 lowercase hex
                                        // characters, cause their file to be deleted. The pattern
                                        // also means the built file name can contain no path
                                        // separator. Files not listed in the reply stay for a
                                        // later run.
                                        if (eventId.matches("[a-f0-9]{32}")) {
                                            new File(owner.diagnosticsDir, eventId + ".json").delete();
                                        }
                                    }
                                }
                            } catch (ApiException e) {
                                // 400, 413 and 422 mean the server rejected the batch itself, so
                                // its files are deleted rather than retried. Any other status
                                // propagates to the backoff handler.
                                if (e.statusCode != 400 && e.statusCode != 413 && e.statusCode != 422) {
                                    throw e;
                                }
                                Iterator it = batchFiles.iterator();
                                while (it.hasNext()) {
                                    ((File) it.next()).delete();
                                }
                            }
                        }
                        batchStart += 5;
                    }
                    // A completed run clears the retry count and the block time.
                    owner.retryCount = 0;
                    owner.blockedUntil = 0L;
                    return;
                } catch (Exception e) {
                    // retryCount is capped at 5, and the block lasts 30 s × 2^retryCount, capped
                    // at 15 minutes. For example, the first failure gives 60 s, the second 120 s,
                    // and the fifth and later 900 s (960 s before the cap).
                    owner.retryCount = Math.min(5, owner.retryCount + 1);
                    owner.blockedUntil = SystemClock.elapsedRealtime() + Math.min(900000L, 30000 * (1 << owner.retryCount));
                    return;
                } finally {
                    owner.sending.set(false);
                }
            default:
                // Deletes under the owner's monitor and removes only plain files, so
                // subdirectories remain.
                synchronized (owner) {
                    File[] files = owner.diagnosticsDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                file.delete();
                            }
                        }
                    }
                }
                return;
        }
    }
}
