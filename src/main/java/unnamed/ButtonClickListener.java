package unnamed;

import android.view.View;

import ru.calrafen.app.MainActivity;

/**
 * Buttons of the error screen: 0 loads the page again, 1 opens the login page. A WebView dropped
 * after its render process died cannot be reused, so the activity is rebuilt instead.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ButtonClickListener(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (mode == 1) activity.startUrl = "https://learning-portal.example/login";
        if (activity.webView == null) { activity.recreate(); return; }
        activity.errorShown = false;
        activity.errorScroll.setVisibility(View.GONE);
        activity.webView.setVisibility(View.VISIBLE);
        activity.webView.loadUrl(activity.startUrl);
    }
}
