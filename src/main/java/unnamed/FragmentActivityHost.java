/*
 * Holds the fragment-manager state that an activity drives: save and stop flags, a numeric current
 * state, a tag map and a queue of runnables. isStateSaved is true if either flag is set.
 * execPendingActions checks it first, so the flags must be current before actions are drained.
 */
package unnamed;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity's fragment manager. No fragments are ever added; only the prompt's tag is kept.
 */
public final class FragmentActivityHost {
    public boolean stateSaved;
    public boolean stopped;
    public int currentState;
    public final TaggedViewModel retainedState = new TaggedViewModel();
    public final FragmentStore fragmentStore = new FragmentStore();
    public final FragmentFactory fragmentFactory = new FragmentFactory();
    public final HashMap tags = new HashMap();
    /**
     * Actions are taken from index 0, so they run in the order they were queued.
     */
    public final ArrayList<Runnable> pendingActions = new ArrayList<>();
    public ActivityDelegate host;
    public AppFragment parentFragment;
    /**
     * Field initializers run in textual order, so CredentialStore receives this host with every
     * field above already set.
     */
    public final CredentialStore lifecycleDispatcher = new CredentialStore(this);

    public static boolean isLoggable(int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    public final boolean isStateSaved() {
        return stateSaved || stopped;
    }

    public final void moveToState(int state) {
        currentState = state;
    }

    /** Runs the queued transactions in order; after the state is saved only with allowStateLoss. */
    public final void execPendingActions(boolean allowStateLoss) {
        // The queue is left untouched when state is saved without allowStateLoss. The loop
        // rechecks emptiness on each pass, so actions queued while draining also run in this call.
        if (!allowStateLoss && isStateSaved()) return;
        while (!pendingActions.isEmpty()) pendingActions.remove(0).run();
    }

    public final void dispatchDestroy() {
        moveToState(-1);
    }

    public final boolean dispatchContextItemSelected() {
        return false;
    }

    public final Object findFragmentByTag(String tag) {
        // Returns null when nothing is stored under the tag.
        return tags.get(tag);
    }

    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    public final boolean isActive() {
        return false;
    }

    public final void setConfigChanging(boolean value) {
    }

    public final void setOverlayVisible(boolean value) {
    }

    public final void setMenuVisible(boolean value) {
    }

    public final void setToolbarVisible(boolean value) {
    }
}
