package androidx.lifecycle;

import unnamed.LifecycleTracker;
import unnamed.SavedStateStore;

public final class SavedStateHandleController {
    public boolean d;

    public void b(SavedStateStore registry, LifecycleTracker lifecycle) {
        d = true;
    }
}
