/*
 * Wraps a single FragmentCallbacks reference in a final field that is set once.
 */
package unnamed;

public final class CallbackEntry {
    public final FragmentCallbacks callback;

    public CallbackEntry(FragmentCallbacks callback) {
        this.callback = callback;
    }
}
