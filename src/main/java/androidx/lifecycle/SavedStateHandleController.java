/*
 * Records only that attachToLifecycle was called, ignoring both arguments; nothing here clears the
 * flag again.
 */
package androidx.lifecycle;

import unnamed.LifecycleTracker;
import unnamed.SavedStateStore;

public final class SavedStateHandleController {
    public boolean isAttached;

    public void attachToLifecycle(SavedStateStore registry, LifecycleTracker lifecycle) {
        isAttached = true;
    }
}
