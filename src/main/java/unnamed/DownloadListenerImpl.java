/*
 * Turns portal downloads from the WebView into a system save-as request. The PendingDownload
 * stored on the activity is the state that the result for request 102 relies on. It is set before
 * the picker starts and cleared when no picker exists.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import ru.calrafen.app.MainActivity;

/**
 * A download on the portal origin is remembered with its MIME type and cookies, and the user is
 * asked where to save it (result 102). Other origins go to openExternal.
 */
public final class DownloadListenerImpl implements DownloadListener {
    public final MainActivity activity;

    public DownloadListenerImpl(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (!FontCompatHelper.isSameOrigin(url, "https://learning-portal.example")) { activity.openExternal(url); return; }
        // A null MIME type becomes empty, which asks the picker for application/octet-stream,
        // while guessFileName still gets the original value.
        String type = mimetype == null ? "" : mimetype;
        // Cookies for this URL are captured now and kept with the download.
        activity.pendingDocument = new PendingDownload(url, type, CookieManager.getInstance().getCookie(url));
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setTypeAndNormalize(type.isEmpty() ? "application/octet-stream" : type)
                .putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, contentDisposition, mimetype));
        try { activity.startActivityForResult(intent, 102); }
        catch (ActivityNotFoundException error) { activity.pendingDocument = null; activity.showToast("На устройстве нет системного приложения для сохранения файлов."); }
    }
}
