package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The activity base: saved-state registry, listener lists, back dispatcher and view-model store.
 */
public abstract class BaseActivity extends Activity {
    public final SavedStateController savedStateController = new SavedStateController();
    public final CopyOnWriteArrayList<ObjectConsumer> configurationListeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ObjectConsumer> newIntentListeners = new CopyOnWriteArrayList<>();
    public final ContextTracker contextTracker = new ContextTracker();
    public final BackDispatcher backDispatcher = new BackDispatcher();
    public ModelStore viewModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Listeners see the activity as their context before the platform's onCreate runs.
        contextTracker.activity = this;
        for (ContextReadyListener listener : contextTracker.listeners) listener.onContextReady(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (!backDispatcher.onBackPressed()) super.onBackPressed();
    }

    public final BackDispatcher getBackDispatcher() {
        return backDispatcher;
    }

    /** Created on first use and kept for the activity's life. */
    public final ModelStore getViewModels() {
        if (viewModels == null) viewModels = new ModelStore();
        return viewModels;
    }

    public final Router getRouter() {
        return null;
    }
}
