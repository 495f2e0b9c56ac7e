package unnamed;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import ru.calrafen.app.MainActivity;

/**
 * Result of the ll-mobile-shell check: "true" when the page brings its own shell, so the app's
 * toolbar is hidden. The toolbar stays as it is while the error screen, a full-screen view or the
 * lock screen shows.
 */
public final class ShellCheckCallback implements ValueCallback<String> {
    public final MainWebViewClient client;
    public final WebView view;

    public ShellCheckCallback(MainWebViewClient client, WebView view) {
        this.client = client;
        this.view = view;
    }

    @Override
    public final void onReceiveValue(String value) {
        MainActivity activity = client.activity;
        if (view != activity.webView) return;
        activity.toolbarHidden = "true".equals(value);
        if (activity.errorShown || activity.customView != null || (activity.pageController != null && activity.pageController.lockVisible)) return;
        activity.toolbar.setVisibility(activity.toolbarHidden ? View.GONE : View.VISIBLE);
    }
}
