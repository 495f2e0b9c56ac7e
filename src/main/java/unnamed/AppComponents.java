package unnamed;

import android.view.MenuItem;
import android.view.View;

import ru.calrafen.app.MainActivity;

/**
 * Built on an ActivityDelegate it is the fragment controller (delegate and host are the
 * delegate). Built on the activity it is the lock screen's host and the biometric manager's
 * context.
 */
public final class AppComponents {
    public final Object delegate;
    public final Object host;

    public AppComponents(ActivityDelegate delegate) {
        this.delegate = delegate;
        this.host = delegate;
    }

    public AppComponents(Object host) {
        this.delegate = null;
        this.host = host;
    }

    /** Marks the fragment state as not saved. */
    public final void initialize() {
        FragmentActivityHost manager = ((ActivityDelegate) delegate).state;
        manager.stateSaved = false;
        manager.stopped = false;
        manager.retainedState.stateSaved = false;
    }

    /**
     * The toolbar is hidden under the lock; the page stays laid out but is not shown.
     */
    public final void setLockScreenVisible(boolean visible) {
        MainActivity activity = (MainActivity) host;
        activity.toolbar.setVisibility(visible || activity.toolbarHidden ? View.GONE : View.VISIBLE);
        if (activity.webView != null) activity.webView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The first unlock, or one the server does not resume, loads the start page; otherwise a
     * link that waited under the lock is loaded.
     */
    public final void onUnlocked(boolean resume) {
        MainActivity activity = (MainActivity) host;
        if (activity.initialLoad || !resume) {
            activity.initialLoad = false;
            if (activity.webView != null) activity.webView.loadUrl(activity.startUrl);
        } else {
            activity.loadPendingUrl();
        }
    }

    public final void onItemHoverEnter(SupportMenu menu, MenuItem item) {
    }

    public final void onItemHoverExit(SupportMenu menu, MenuItemEntry item) {
    }
}
