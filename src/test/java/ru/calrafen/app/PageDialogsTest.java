/*
 * Exercises the WebView chrome client of the main activity against page events: JS alert, confirm
 * and before-unload dialogs, camera and microphone requests, the page's file input, and camera
 * capture. Each helper drives the client the way WebView would, then calls idle() so posted work
 * and dialogs settle before anything is asserted. Every answer the page receives is captured for
 * checking: JsResult answers go into lists built by result(), file input answers go into files,
 * and Media records its grant and deny calls. The PageSideJsResult shadow makes cancel() report
 * false to the receiver, so a dialog that is cancelled still shows up as an answer.
 */
package ru.calrafen.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import unnamed.MainWebChromeClient;

/** Page dialogs, camera and microphone for the page, file input and camera capture. */
@Config(shadows = PageDialogsTest.PageSideJsResult.class)
public class PageDialogsTest extends AppHarness {
    /**
     * APP is a page under the portal and counts as on-origin. EVIL is another host, used either as
     * the loaded page or as the URL passed to a callback.
     */
    static final String APP = PORTAL + "/app", EVIL = "https://evil.example/";

    /** Robolectric's own shadow swallows cancel(); the page hears every answer, as from WebView. */
    @Implements(JsResult.class)
    public static class PageSideJsResult {
        /**
         * The JsResult being shadowed. Its private fields are read and written by reflection
         * because JsResult offers no public setter for them.
         */
        @RealObject JsResult real;
        @Implementation protected void cancel() {
            // False is written before the receiver is notified, so the receiver's getResult()
            // reads false and result() records false for a cancelled dialog.
            ReflectionHelpers.setField(real, "mResult", false);
            // Without this call, a cancel would leave the lists from result() empty, and a
            // cancelled dialog could not be told apart from one that was never answered.
            ReflectionHelpers.<JsResult.ResultReceiver>getField(real, "mReceiver").onJsResultComplete(real);
        }
    }

    /** The page's camera/microphone request, recording the answer. */
    static final class Media extends PermissionRequest {
        /**
         * The resources exactly as requested, returned unchanged by getResources().
         */
        final String[] resources;
        /**
         * Stays null until grant() is called, then holds the array that was granted, so a test can
         * see which subset the page got.
         */
        String[] granted;
        /**
         * Counts calls to deny(), so a test can check that a request was denied exactly once and
         * not twice.
         */
        int denied;
        Media(String... resources) { this.resources = resources; }
        /**
         * The origin is always the portal, so the off-origin cases depend on the page loaded in
         * the WebView, not on the request.
         */
        @Override public Uri getOrigin() { return Uri.parse(PORTAL); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied++; }
    }

    /** Each answer the page's file input got; null means no files. */
    final List<Uri[]> files = new ArrayList<>();

    /**
     * Reads the client back from the WebView shadow, so the tests use the same instance the
     * activity installed.
     */
    MainWebChromeClient chrome() { return (MainWebChromeClient) shadowOf(activity.webView).getWebChromeClient(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * performClick runs the button's listener, and idle() lets any follow-up it posted run before
     * the next assertion.
     */
    static void click(int button) { dialog().getButton(button).performClick(); idle(); }
    /**
     * cancel() is the back-key path. Under the shadow above, a JS dialog ended this way reports
     * false unless the client answers on its own.
     */
    static void back() { dialog().cancel(); idle(); }
    /**
     * Each completion appends getResult(), so a list holding one element shows the page was
     * answered exactly once. A second answer would show as a second element.
     */
    static JsResult result(List<Boolean> answers) { return new JsResult(r -> answers.add(r.getResult())); }

    /**
     * Opens a JS confirm for the given page URL and returns the list its answer will land in. An
     * empty list means the dialog is still waiting.
     */
    List<Boolean> confirm(String url) {
        List<Boolean> answers = new ArrayList<>();
        chrome().onJsConfirm(activity.webView, url, "Удалить работу?", result(answers));
        return answers;
    }

    /**
     * Opens the page's file input with the given mode and accept types, and appends every answer
     * to files, including null when no files are passed.
     */
    void chooser(int mode, String... types) {
        chrome().onShowFileChooser(activity.webView, files::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        idle();
    }

    /**
     * Pops the next activity started for a result, or returns null if there is none. Each call
     * consumes one entry.
     */
    ShadowActivity.IntentForResult started() { return shadowOf(activity).getNextStartedActivityForResult(); }
    /**
     * Feeds a result back through the activity, as the system does when a picker or the camera
     * returns.
     */
    void answer(int request, int resultCode, Intent data) { activity.onActivityResult(request, resultCode, data); idle(); }

    /**
     * Sets what the app's permission checks will report, without any system prompt.
     */
    void grant(boolean granted, String... permissions) {
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions);
        else shadowOf(activity.getApplication()).denyPermissions(permissions);
    }

    // ---- 1. JS dialogs ----

    @Test
    public void alertBeforeUnloadAndConfirmAnswerThePage() {
        List<Boolean> alert = new ArrayList<>(), leave = new ArrayList<>();
        // onJsAlert returns true, telling WebView that the app shows the dialog itself.
        assertTrue(chrome().onJsAlert(activity.webView, APP, "Сохранено", result(alert)));
        assertEquals("Сохранено", shadowOf(dialog()).getMessage().toString());
        click(BUTTON_POSITIVE);
        assertEquals(List.of(true), alert);

        // Even with an empty message, the before-unload dialog shows its own fixed title.
        chrome().onJsBeforeUnload(activity.webView, APP, "", result(leave));
        assertEquals("Покинуть страницу?", shadowOf(dialog()).getTitle().toString());
        // On before-unload, the negative button means stay on the page, so the page gets false.
        click(BUTTON_NEGATIVE);
        assertEquals(List.of(false), leave);

        List<Boolean> confirmed = confirm(APP + "/groups");
        assertEquals("Удалить работу?", shadowOf(dialog()).getMessage().toString());
        click(BUTTON_POSITIVE);
        assertEquals(List.of(true), confirmed);
    }

    @Test
    public void confirmIsRefusedOffOriginAndUnderTheLock() {
        // A confirm whose URL is off-origin is answered false at once and no dialog is kept open.
        assertEquals(List.of(false), confirm(EVIL + "x"));
        activity.webView.loadUrl(EVIL);
        // An on-origin URL argument is not enough: while an off-origin page is loaded, the confirm
        // is still refused.
        assertEquals(List.of(false), confirm(APP));
        activity.webView.loadUrl(APP);
        pin.lockVisible = true;   // the PIN lock screen over the page
        // While the PIN lock is visible, the confirm is refused without ever showing a dialog.
        assertEquals(List.of(false), confirm(APP));
        assertNull(dialog());

        pin.lockVisible = false;
        List<Boolean> answers = confirm(APP);
        pin.lockVisible = true;   // the lock came up while the dialog was open
        // The lock is raised after the dialog opened, yet the positive click still yields false.
        // The lock is checked again at answer time, not only when the dialog is shown.
        click(BUTTON_POSITIVE);
        assertEquals(List.of(false), answers);
    }

    @Test
    public void everyJsResultIsAnsweredOnceWhateverEndsIt() {
        List<Boolean> first = confirm(APP);
        AlertDialog firstDialog = dialog();
        // A second confirm arriving while the first is open answers the first with false and
        // closes it, so no result is left unanswered.
        List<Boolean> second = confirm(APP);
        assertEquals(List.of(false), first);
        assertFalse(firstDialog.isShowing());
        back();
        assertEquals(List.of(false), second);

        List<Boolean> third = confirm(APP), alert = new ArrayList<>(), leave = new ArrayList<>();
        // A new page load starting counts as ending the open confirm, which gets false.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, APP + "/groups", null);
        assertEquals(List.of(false), third);
        chrome().onJsAlert(activity.webView, APP, "a", result(alert));
        // Backing out of an alert still answers true, while backing out of before-unload below
        // answers false.
        back();
        assertEquals(List.of(true), alert);
        chrome().onJsBeforeUnload(activity.webView, APP, "", result(leave));
        back();
        assertEquals(List.of(false), leave);

        List<Boolean> fourth = confirm(APP);
        AlertDialog last = dialog();
        // Pausing and stopping the activity answers the pending confirm with false and dismisses
        // its dialog.
        controller.pause().stop();
        assertEquals(List.of(false), fourth);
        assertFalse(last.isShowing());
        controller.destroy();
        // Destroying the activity afterwards adds no second answer; the list still has one
        // element.
        assertEquals(List.of(false), fourth);
    }

    // ---- 2. Camera and microphone for the page ----

    @Test
    public void pageCameraAndMicrophoneGetOnlyWhatAndroidGranted() {
        Media request = new Media(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(request);
        idle();
        // The app's own dialog comes first, and Android's permission prompt is requested only
        // after the positive click.
        assertEquals("Камера и микрофон", shadowOf(dialog()).getTitle().toString());
        click(BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 202 and asks for CAMERA then RECORD_AUDIO, in the same order as
        // the page's resources.
        assertEquals(202, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);

        grant(true, CAMERA);
        grant(false, RECORD_AUDIO);
        // Result 0 means granted and -1 means denied, so only the camera resource is granted. A
        // partial grant is still a grant, and deny() is not called.
        activity.onRequestPermissionsResult(202, asked.requestedPermissions, new int[]{0, -1});
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE}, request.granted);
        assertEquals(0, request.denied);
    }

    @Test
    public void permissionRequestsOffOriginRefusedOrReplacedAreDenied() {
        activity.webView.loadUrl(EVIL);
        Media offOrigin = new Media(RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(offOrigin);
        idle();
        // On an off-origin page the request is denied once and no dialog appears.
        assertEquals(1, offOrigin.denied);
        assertNull(dialog());

        activity.webView.loadUrl(APP);
        Media older = new Media(RESOURCE_AUDIO_CAPTURE), newer = new Media(RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(older);
        // A newer request replaces the older one, which is denied before the newer one is decided.
        chrome().onPermissionRequest(newer);
        idle();
        assertEquals(1, older.denied);
        click(BUTTON_POSITIVE);
        // Android refused RECORD_AUDIO, so the newer request is denied once and granted stays
        // null.
        activity.onRequestPermissionsResult(202, new String[]{RECORD_AUDIO}, new int[]{-1});
        assertEquals(1, newer.denied);
        assertNull(newer.granted);

        grant(true, CAMERA, RECORD_AUDIO);
        AlertDialog before = dialog();
        Media held = new Media(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(held);
        idle();
        // When Android already holds both permissions, no new dialog is shown: the latest dialog
        // is still the earlier one, and both resources are granted directly.
        assertEquals(before, dialog());
        assertEquals(2, held.granted.length);

        Boolean[] location = new Boolean[2];
        // Geolocation is refused even for the portal origin, with allow and retain both false.
        chrome().onGeolocationPermissionsShowPrompt(PORTAL, (origin, allow, retain) -> { location[0] = allow; location[1] = retain; });
        assertArrayEquals(new Boolean[]{false, false}, location);
    }

    // ---- 3. File input ----

    @Test
    public void fileInputHandsAtMostEightPickedFiles() {
        chooser(MODE_OPEN_MULTIPLE, "image/*");
        // In multiple mode with an image type, the attach dialog offers two items: pick files, and
        // take a photo.
        assertArrayEquals(new CharSequence[]{"Выбрать файлы", "Сфотографировать"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        ShadowActivity.IntentForResult picker = started();
        // The picker is started with request code 100 as an open-document intent. The single
        // accept type becomes the intent type, and multiple selection is allowed.
        assertEquals(100, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/images/0"));
        // Adds items 1 to 9 to the clip that already holds item 0, for ten URIs in all.
        for (int i = 1; i < 10; i++) clip.addItem(new ClipData.Item(Uri.parse("content://media/images/" + i)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        answer(100, Activity.RESULT_OK, picked);
        assertEquals(1, files.size());
        // Of the ten URIs, the page gets one answer holding only the first 8, and a toast says the
        // rest must be sent separately.
        assertEquals(8, files.get(0).length);
        assertEquals("Выбраны первые 8 файлов. Остальные отправьте отдельно.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerGetsPageTypesAndEveryChooserIsAnswered() {
        chooser(MODE_OPEN, ".pdf, .DOCX", "text");
        // ".pdf, .DOCX" is split at the comma, trimmed and matched regardless of case, giving two
        // MIME types. "text" adds nothing to the list.
        assertArrayEquals(new String[]{"application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                started().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A cancelled picker answers the page with null.
        answer(100, Activity.RESULT_CANCELED, null);

        chooser(MODE_OPEN, "");
        // An empty accept type falls back to a default list of 8 MIME types.
        assertEquals(8, started().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        // A file URI pointing into the app's own data directory is answered with null instead of
        // being passed on.
        answer(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///data/data/ru.calrafen.app/shared_prefs/x.xml")));

        chooser(MODE_OPEN, "image/*");
        chooser(MODE_OPEN, "image/*");   // the first is answered before the second replaces it
        // Cancelling the attach dialog answers the second chooser with null.
        back();                          // the attach dialog cancelled

        activity.webView.loadUrl(EVIL);
        chooser(MODE_OPEN, ".pdf");
        // An off-origin page's chooser is answered at once, and no picker is started.
        assertNull(started());
        // Five choosers give five null answers: each one was answered exactly once, even when it
        // was cancelled, replaced, refused or refused by origin.
        assertEquals(Arrays.asList(null, null, null, null, null), files);
    }

    // ---- 4. Camera ----

    void chooseCamera() {
        // Item 1 of the attach dialog is the photo option.
        chooser(MODE_OPEN, "image/*");
        shadowOf(dialog()).clickOnItem(1);
        idle();
    }

    @Test
    public void cameraPhotoReachesThePageThroughTheCaptureProvider() throws Exception {
        grant(true, CAMERA);
        chooseCamera();
        ShadowActivity.IntentForResult camera = started();
        // With the permission held, the camera starts at once with request code 101.
        assertEquals(101, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The output URI belongs to the app's capture provider, and its file name is 32 lowercase
        // hex characters followed by .jpg.
        assertEquals("ru.calrafen.app.capture", output.getAuthority());
        assertTrue(output.getLastPathSegment().matches("[a-f0-9]{32}\\.jpg"));

        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Stands in for the camera app, which writes the photo through the provider URI.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output, "w")) { out.write(photo); }   // the camera app
        // The camera returns OK with null data, so the page's answer must be built from the output
        // URI the app chose itself.
        answer(101, Activity.RESULT_OK, null);
        assertEquals(1, files.size());
        assertArrayEquals(new Uri[]{output}, files.get(0));
        // Reading the answered URI through the content resolver gives back the same bytes that
        // were written.
        try (InputStream in = activity.getContentResolver().openInputStream(files.get(0)[0])) { assertArrayEquals(photo, in.readAllBytes()); }
    }

    @Test
    public void cameraRefusedFallsBackCancelDeletesAndOldCapturesArePurged() throws Exception {
        grant(false, CAMERA);
        chooseCamera();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, choosing the camera first asks Android for CAMERA with request
        // code 201.
        assertEquals(201, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        // The activity that started is the system permission request, not the camera.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().intent.getAction());   // not the camera
        // When the permission is denied, a toast offers existing photos and the picker with code
        // 100 opens instead.
        activity.onRequestPermissionsResult(201, asked.requestedPermissions, new int[]{-1});
        assertEquals("Камера не разрешена. Можно выбрать уже сделанное фото.", ShadowToast.getTextOfLatestToast());
        assertEquals(100, started().requestCode);
        answer(100, Activity.RESULT_CANCELED, null);

        grant(true, CAMERA);
        chooseCamera();
        Uri output = started().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output, "w")) { out.write(1); }
        // The capture file lives in cache/captures and is named by the output URI's last path
        // segment.
        File captures = new File(activity.getCacheDir(), "captures"), half = new File(captures, output.getLastPathSegment());
        assertTrue(half.isFile());
        // A cancelled camera deletes the half-written file and answers null. That is the second
        // null in files, after the cancelled picker.
        answer(101, Activity.RESULT_CANCELED, null);
        assertFalse(half.exists());
        assertEquals(Arrays.asList(null, null), files);

        // old and fresh follow the 32-hex-character naming pattern, while notes.jpg does not.
        File old = new File(captures, "0123456789abcdef0123456789abcdef.jpg"), fresh = new File(captures, "fedcba9876543210fedcba9876543210.jpg"),
                other = new File(captures, "notes.jpg");
        for (File file : new File[]{old, fresh, other}) assertTrue(file.createNewFile());
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, a age well past one day.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        assertTrue(old.setLastModified(twoDaysAgo) && other.setLastModified(twoDaysAgo));
        // Creating a new activity runs the cleanup. Only old is removed: fresh is kept because it
        // is recent, and notes.jpg is kept despite its age because its name does not match the
        // pattern.
        Robolectric.buildActivity(MainActivity.class).create();   // the next start
        assertFalse(old.exists());
        assertTrue(fresh.exists() && other.exists());
    }
}
