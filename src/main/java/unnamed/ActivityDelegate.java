/*
 * Exposes one MainActivity through the router, state, view-lookup and host-callback interfaces,
 * forwarding each call to that activity's fields or methods. The three activity fields refer to
 * the same instance. The Handler is created in the constructor, so it is bound to the looper of
 * the thread that builds the delegate.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.view.Window;

import ru.calrafen.app.MainActivity;

public final class ActivityDelegate extends FontCompatHelper implements RouterProvider, StateProvider, ViewSupplier, HostCallback {
    public final MainActivity context;
    public final MainActivity host;
    public final MainActivity activity;
    public final Handler handler;
    public final FragmentActivityHost state;

    public ActivityDelegate(MainActivity mainActivity) {
        super(0);
        this.activity = mainActivity;
        Handler handler = new Handler();
        this.host = mainActivity;
        this.context = mainActivity;
        this.handler = handler;
        this.state = new FragmentActivityHost();
    }

    @Override
    public final View getViewById(int id) {
        return this.activity.findViewById(id);
    }

    @Override
    public final boolean isFontSupported() {
        Window window = this.activity.getWindow();
        // Returns true only once the window exists and has built its decor view; peekDecorView
        // reports that without forcing the decor view to be created.
        return window != null && window.peekDecorView() != null;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final LifecycleOwner getView() {
        return this.activity.savedStateController.registry;
    }

    @Override
    public final Router getRouter() {
        return this.activity.getRouter();
    }

    @Override
    public final SavedStateRegistryOwner getWindowState() {
        return this.activity.lifecycleRegistry;
    }
}
