/*
 * Tracks one lifecycle in two fields that every transition writes together, so they stay equal
 * unless set directly.
 */
package unnamed;

/**
 * Tracks a lifecycle's state; no observers are kept.
 */
public final class LifecycleTracker implements SavedStateRegistryOwner {
    public LifecycleState currentState = LifecycleState.INITIALIZED;
    public LifecycleState state = LifecycleState.INITIALIZED;

    public LifecycleTracker(Object owner) {
    }

    /**
     * E.g. ON_PAUSE moves to STARTED and ON_STOP to CREATED; the event is not checked against the
     * current state.
     */
    public final void handleLifecycleEvent(LifecycleEvent event) {
        moveToState(event.target);
    }

    public final void enforceMainThread(String methodName) {
    }

    public final void moveToState(LifecycleState next) {
        currentState = next;
        state = next;
    }

    public final void addObserver(Object observer) {
    }
}
