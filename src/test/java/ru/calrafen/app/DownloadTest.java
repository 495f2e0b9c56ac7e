/*
 * Follows a download from the page's link to the saved file. The WebView's DownloadListener gets
 * the link; a portal URL opens an ACTION_CREATE_DOCUMENT dialog with request code 102, and
 * onActivityResult with the chosen content URI fetches the document and writes it there while
 * savingFile is true. Documents is registered at the chosen URI's authority. It maps a URI's last
 * segment to a file in the app's files dir, opens that file in the caller's mode and deletes it on
 * android:deleteDocument. Each test starts with that file created empty, then checks the written
 * bytes, the toasts and the diagnostics event for a failed save.
 */
package ru.calrafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.Diagnostics;

/** A portal document is saved where the user chose, against the portal stand-in. */
public class DownloadTest extends AppHarness {
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    static final String DOCUMENT = PORTAL + "/files/report.xlsx";
    /**
     * Its authority is where documentsApp registers the provider, and its last segment names the
     * file both sides use.
     */
    static final Uri CHOSEN = Uri.parse("content://test.documents/document/report.xlsx");

    /** The system documents app's part: the (empty) document the user created in the save dialog. */
    public static final class Documents extends ContentProvider {
        /**
         * Every URI resolves into the files dir by its last segment, so CHOSEN and the test's
         * document field name the same file.
         */
        File file(Uri uri) { return new File(getContext().getFilesDir(), uri.getLastPathSegment()); }
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the caller's mode string into the open flags.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // The only call handled is document deletion, taking the URI from the uri extra; other
            // methods do nothing and return null.
            if ("android:deleteDocument".equals(method)) file(extras.getParcelable("uri", Uri.class)).delete();
            return null;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    File document;

    @Before
    public void documentsApp() throws Exception {
        Robolectric.setupContentProvider(Documents.class, CHOSEN.getAuthority());
        document = new File(activity.getFilesDir(), CHOSEN.getLastPathSegment());
        // Fails if a file is left from an earlier test; the save must fill this empty file.
        assertTrue(document.createNewFile());
    }

    /** The page's download link, then the user picks the document in the save dialog. */
    ShadowActivity.IntentForResult download(String url) {
        // Length -1 means unknown; the content disposition carries report.xlsx, which the test
        // expects as the dialog title.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", "attachment; filename=\"report.xlsx\"", XLSX, -1);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    void save(int resultCode, Uri destination) throws InterruptedException {
        // 102 is the code the save dialog was opened with.
        activity.onActivityResult(102, resultCode, new Intent().setData(destination));
        waitFor("the save to end", () -> !activity.savingFile);
    }

    @Test
    public void savesThePortalDocumentWhereTheUserChose() throws Exception {
        // Signs in, so the portal serves the real document whose sheet names this user.
        webLogin("dana");
        ShadowActivity.IntentForResult dialog = download(DOCUMENT);
        assertEquals(102, dialog.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertEquals(XLSX, dialog.intent.getType());
        assertEquals("report.xlsx", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));

        // Called directly rather than through save(), so the in-progress toast can be read before
        // the save ends.
        activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(CHOSEN));
        assertEquals("Файл сохраняется. Не закрывайте приложение.", ShadowToast.getTextOfLatestToast());
        waitFor("the save to end", () -> !activity.savingFile);
        assertEquals("Файл сохранён.", ShadowToast.getTextOfLatestToast());

        byte[] saved = Files.readAllBytes(document.toPath());
        // An xlsx is a zip archive, so the file must start with the zip local-header signature PK
        // 3 4.
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, java.util.Arrays.copyOf(saved, 4));
        String sheet = "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) sheet = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // The sheet text is passed as the message, so a failure shows what was saved.
        assertTrue(sheet, sheet.contains("<t>Report for</t>") && sheet.contains("<t>dana</t>"));

        // Back, after a save, is expected to raise the unsaved-text warning dialog.
        activity.onBackPressed();
        idle();
        assertEquals("Несохранённый текст останется только до закрытия страницы.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anExpiredSessionDeletesTheDocumentAndReportsDownloadError() throws Exception {
        Diagnostics diagnostics = Diagnostics.instance;
        diagnostics.blockedUntil = Long.MAX_VALUE;   // uploads wait, so the event stays in the queue to be read
        assertEquals(102, download(DOCUMENT).requestCode);   // no web login: the portal answers with its sign-in page
        // The sign-in page arrives instead of the document, so the save fails; the toast asks for
        // a new sign-in and the created document is removed through the provider's deleteDocument.
        save(Activity.RESULT_OK, CHOSEN);
        assertEquals("Не удалось сохранить файл. Войдите снова и повторите загрузку.", ShadowToast.getTextOfLatestToast());
        assertFalse(document.exists());

        List<JSONObject> events = new ArrayList<>();
        // Re-reads the queue on every poll and retries when a file is still half written and its
        // JSON won't parse.
        waitFor("the download_error event", () -> {
            events.clear();
            File[] files = diagnostics.diagnosticsDir.listFiles();
            if (files != null) for (File file : files) {
                try { events.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))); } catch (Exception e) { return false; }
            }
            return !events.isEmpty();
        });
        assertEquals(1, events.size());
        assertEquals("download_error", events.get(0).getString("kind"));
        // The failure is recorded by exception type only, here IOException.
        assertEquals("java.io.IOException", events.get(0).getString("exception_type"));
    }

    @Test
    public void onlyPortalDownloadsToAContentDocumentAreSaved() throws Exception {
        ShadowActivity.IntentForResult external = download("https://files.example/report.xlsx");
        assertEquals(-1, external.requestCode);   // the browser, no save dialog
        assertEquals(Intent.ACTION_VIEW, external.intent.getAction());
        assertEquals("https://files.example/report.xlsx", external.intent.getDataString());

        webLogin("dana");
        download(DOCUMENT);
        // Cancelling ends the save with no URI and writes nothing.
        save(Activity.RESULT_CANCELED, null);
        activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(CHOSEN));   // a stale answer
        assertFalse(activity.savingFile);
        download(DOCUMENT);
        // A file: URI instead of a content URI is refused with no toast, and the document stays
        // empty.
        save(Activity.RESULT_OK, Uri.fromFile(document));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, document.length());
    }
}
