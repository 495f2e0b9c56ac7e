/*
 * Holds one process-wide WeakHashMap, whose entries go once nothing else refers to their keys.
 * saveAttributeData does nothing, and requestInsets asks the view to dispatch its insets again.
 * dispatchUnhandledKeyEvent always reports false, so no key event is treated as handled here.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import java.util.WeakHashMap;

/** ViewCompat statics. */
public final class ViewSupport {
    public static final WeakHashMap animators = new WeakHashMap();

    public static void saveAttributeData(View view, Context context, int[] attrs, AttributeSet set, TypedArray typedArray, int defStyle) {}

    public static void requestInsets(View view) { view.requestApplyInsets(); }

    public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent event) { return false; }
}
