package unnamed;

import android.webkit.ValueCallback;

import ru.calrafen.app.MainActivity;

/**
 * Runs once the cookies are removed: 0 makes the first load of startUrl, 1 (relogin) opens the
 * login page.
 */
public final class CookieCallback implements ValueCallback<Boolean> {
    public final int mode;
    public final PinLoginController controller;

    public CookieCallback(int mode, PinLoginController controller) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void onReceiveValue(Boolean removed) {
        MainActivity activity = controller.activity;
        if (activity.webView == null) return;
        if (mode == 0) { activity.initialLoad = false; activity.webView.loadUrl(activity.startUrl); }
        else activity.webView.loadUrl("https://learning-portal.example/login");
    }
}
