/*
 * A final class whose constructor takes a state store and a lifecycle tracker but keeps neither.
 */
package androidx.lifecycle;

import unnamed.LifecycleTracker;
import unnamed.SavedStateStore;

public final class LegacySavedStateHandleController$tryToAddRecreator$1 {
    public LegacySavedStateHandleController$tryToAddRecreator$1(SavedStateStore registry, LifecycleTracker lifecycle) {
    }
}
