/*
 * BaseActivity.onCreate sets the activity here and then calls every listener in this copy-on-write
 * list.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ContextTracker {
    /** Null until the activity's onCreate. */
    public BaseActivity activity;
    public final CopyOnWriteArrayList<ContextReadyListener> listeners = new CopyOnWriteArrayList<>();
}
