/*
 * Called from the listener loop in BaseActivity.onCreate, before the platform onCreate runs. It
 * points the delegate's fragment state host back at the delegate and drops the kind argument.
 */
package unnamed;

import ru.calrafen.app.MainActivity;

public final class ContextReadyListener {
    public final MainActivity activity;

    public ContextReadyListener(MainActivity activity, int kind) {
        this.activity = activity;
    }

    /** Attaches the fragment manager to its host. */
    public final void onContextReady(BaseActivity context) {
        ActivityDelegate delegate = (ActivityDelegate) activity.lifecycleHelper.delegate;
        delegate.state.host = delegate;
    }
}
