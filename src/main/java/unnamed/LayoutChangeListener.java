package unnamed;

import android.view.View;

import ru.calrafen.app.MainActivity;

/*
 * Keeps the error screen's column at most 480dp wide and centred, with at least 28dp on each
 * side, as CenteredPaddingListener does for the lock screen.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity) { this.activity = activity; }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int padding = Math.max(activity.dp(28), (right - left - activity.dp(480)) / 2);
        // Set only when it differs, since setPadding requests another layout.
        if (v.getPaddingLeft() != padding) v.setPadding(padding, activity.dp(24), padding, activity.dp(24));
    }
}
