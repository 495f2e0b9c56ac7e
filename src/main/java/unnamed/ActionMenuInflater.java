/*
 * A MenuInflater subclass that adds nothing beyond passing the context on.
 */
package unnamed;

import android.content.Context;
import android.view.MenuInflater;

public final class ActionMenuInflater extends MenuInflater {
    public ActionMenuInflater(Context context) { super(context); }
}
