/*
 * Serves the main activity's WebView: progress drives the progress bar, and JS alert, confirm and
 * before-unload calls become native dialogs. A confirm stores its JsResult and origin on the
 * activity for the dialog listeners. A full-screen view replaces the toolbar and WebView inside
 * contentFrame until hideCustomView. Console errors feed the same Diagnostics dedupe map and
 * pending counter that report uses.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Locale;

import ru.calrafen.app.MainActivity;

/*
 * WebView callbacks: JS dialogs, full-screen views, file chooser and permission requests.
 * Confirm dialogs and the file chooser are only served for the site's own origin.
 */
public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) { this.activity = activity; }

    @Override public void onProgressChanged(WebView view, int newProgress) {
        // The bar is hidden once loading reaches 100.
        activity.progressBar.setProgress(newProgress);
        if (newProgress == 100) activity.progressBar.setVisibility(View.GONE);
    }

    /**
     * Returning true marks the dialog as handled; the page's script waits until the button or
     * cancel listener settles result.
     */
    @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setTitle("Study Portal").setMessage(message)
            .setPositiveButton("Понятно", new JsResultClickListener(result, 0))
            .setOnCancelListener(new JsResultCancelListener(result, 0)).show();
        return true;
    }

    @Override public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setTitle("Покинуть страницу?")
            .setMessage("Несохранённый текст или выбранные файлы могут быть потеряны.")
            .setPositiveButton("Покинуть", new JsResultClickListener(result, 1))
            .setNegativeButton("Остаться", new JsResultClickListener(result, 2))
            .setOnCancelListener(new JsResultCancelListener(result, 1)).show();
        return true;
    }

    @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Runs before any check, so it takes effect even when this request is then cancelled.
        activity.resolveJsDialog(false);
        // Cancels, which the page sees as false, when the activity is finishing or destroyed, the
        // call comes from another WebView, pageController.lockVisible is set, or either URL is
        // outside the portal origin.
        if (activity.destroyed || activity.isFinishing() || view != activity.webView
            || (activity.pageController != null && activity.pageController.lockVisible)
            || !FontCompatHelper.isSameOrigin(url, "https://learning-portal.example")
            || !FontCompatHelper.isSameOrigin(view.getUrl(), "https://learning-portal.example")) {
            result.cancel(); return true;
        }
        // The result and the https origin it came from are kept on the activity for the dialog
        // listeners.
        activity.pendingJsResult = result;
        activity.pendingDialogUrl = FontCompatHelper.getHttpsOrigin(url);
        activity.jsDialog = new AlertDialog.Builder(activity).setTitle("Подтверждение действия")
            .setMessage(message == null ? "" : message)
            .setPositiveButton("Подтвердить", new ChromeDialogClickListener(this, 1))
            .setNegativeButton("Отмена", new ChromeDialogClickListener(this, 2))
            .setOnCancelListener(new ChromeDialogCancelListener(0, this)).create();
        // Focus starts on Cancel, so a stray key press does not confirm.
        activity.jsDialog.show(); activity.jsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
        return true;
    }

    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one full-screen view at a time; a second request is refused by telling its callback
        // it was hidden.
        if (activity.customView != null) { callback.onCustomViewHidden(); return; }
        activity.customView = view; activity.customViewCallback = callback;
        activity.toolbar.setVisibility(View.GONE); activity.webView.setVisibility(View.GONE);
        activity.contentFrame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Keeps the screen on while the full-screen view shows.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onHideCustomView() { activity.hideCustomView(); }

    @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Outside the portal origin, the chooser is answered with null, which the WebView treats
        // as nothing chosen.
        if (!FontCompatHelper.isSameOrigin(view.getUrl(), "https://learning-portal.example")) {
            callback.onReceiveValue(null); return true;
        }
        // Clears earlier chooser state before the new callback and params are stored.
        activity.clearFileChooser();
        activity.fileChooserCallback = callback; activity.fileChooserParams = params;
        boolean image = false;
        // Any accept type starting with image/ or naming jpg, jpeg, png or webp offers files or
        // camera; for example, image/png plus .pdf gives the choice, while .pdf alone opens the
        // picker directly.
        for (String type : params.getAcceptTypes()) {
            String value = type.toLowerCase(Locale.ROOT);
            image |= value.startsWith("image/") || value.matches(".*\\.(jpg|jpeg|png|webp).*");
        }
        if (image) new AlertDialog.Builder(activity).setTitle("Прикрепить работу")
            .setItems(new String[] {"Выбрать файлы", "Сфотографировать"}, new ChromeDialogClickListener(this, 0))
            .setOnCancelListener(new ChromeDialogCancelListener(1, this)).show();
        else activity.openFilePicker();
        return true;
    }

    @Override public void onPermissionRequest(PermissionRequest request) {
        // runOnUiThread runs the task at once if already on the UI thread, and otherwise posts it
        // there.
        DeferredCall task = new DeferredCall(this, request, 10);
        activity.runOnUiThread(task);
    }

    @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Forgets the stored request only if it is the one being cancelled.
        if (activity.permissionRequest == request) activity.permissionRequest = null;
    }

    @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Every geolocation prompt is denied and the answer is not retained.
        callback.invoke(origin, false, false);
    }

    @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only error-level messages are reported, keyed by sanitized script URL and line;
        // returning true in every case marks the message as handled.
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && Diagnostics.instance != null) {
            Diagnostics diagnostics = Diagnostics.instance;
            String sourceId = consoleMessage.sourceId();
            int lineNumber = consoleMessage.lineNumber();
            if (diagnostics.isEnabled()) {
                String key = "js|" + Diagnostics.sanitizeRoute(sourceId) + "|" + Math.max(0, lineNumber);
                // Same error from the same place is reported at most once a minute.
                synchronized (diagnostics.recentKeys) {
                    long now = SystemClock.elapsedRealtime();
                    Long last = diagnostics.recentKeys.get(key);
                    if (last != null && now - last < 60000L) return true;
                    diagnostics.recentKeys.put(key, now);
                    while (diagnostics.recentKeys.size() > 80) {
                        diagnostics.recentKeys.remove(diagnostics.recentKeys.keySet().iterator().next());
                    }
                }
                ConsoleErrorReport work = new ConsoleErrorReport(diagnostics, sourceId, lineNumber);
                // Shares the pending limit of 80 with Diagnostics.report.
                if (diagnostics.queuedCount.incrementAndGet() > 80) diagnostics.queuedCount.decrementAndGet();
                else diagnostics.executor.execute(new DeferredCall(diagnostics, work, 9));
            }
        }
        return true;
    }
}
