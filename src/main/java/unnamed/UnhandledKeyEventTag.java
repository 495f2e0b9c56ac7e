/*
 * Per-instance weak view map, captured keys and last-event reference, plus one static list shared
 * by every instance.
 */
package unnamed;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyEventTag {
    public static final ArrayList listenerViews = new ArrayList();
    public WeakHashMap viewsContainingListeners;
    public SparseArray capturedKeys;
    public WeakReference lastDispatchedEvent;
}
