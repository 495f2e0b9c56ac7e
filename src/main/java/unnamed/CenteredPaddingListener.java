package unnamed;

import android.view.View;
import android.widget.LinearLayout;

/*
 * Recomputes the horizontal padding of the container whenever the layout width changes,
 * keeping the content at most 480dp wide and centred, with at least 24dp on each side.
 */
public final class CenteredPaddingListener implements View.OnLayoutChangeListener {
    public final PinLoginController scaler;
    public final LinearLayout container;

    public CenteredPaddingListener(PinLoginController scaler, LinearLayout container) {
        this.scaler = scaler;
        this.container = container;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Minimum margin, or half the width beyond the 480dp column. If dp(480) is 960 and dp(24)
        // is 48, a 1200px width gives (1200 - 960) / 2 = 120 per side.
        int p = Math.max(scaler.dp(24), (right - left - scaler.dp(480)) / 2);
        // setPadding requests a new layout, so padding is only set when it differs; otherwise
        // every layout pass would start another.
        if (container.getPaddingLeft() != p) container.setPadding(p, scaler.dp(28), p, scaler.dp(28));
    }
}
