package unnamed;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import ru.calrafen.app.MainActivity;

/**
 * API 26+: a WebView whose render process is gone cannot be used again. It is removed and
 * destroyed, and the error screen is shown; its retry rebuilds the activity.
 */
public final class ModernWebViewClient extends MainWebViewClient {
    public ModernWebViewClient(MainActivity activity) { super(activity); }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view == activity.webView) {
            activity.contentFrame.removeView(view);
            activity.webView = null;
            MainActivity.showErrorState(activity, "Страница перестала отвечать. Нажмите «Повторить».");
        }
        view.destroy();
        return true;
    }
}
