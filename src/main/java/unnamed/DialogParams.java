/*
 * Mutable dialog description: context, icon, title or custom title view, item adapter, and click
 * and key listeners.
 */
package unnamed;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class DialogParams {
    public ContextWrapper context;
    public ExpandedMenuAdapter adapter;
    public DialogInterface.OnClickListener clickListener;
    public View customTitleView;
    public Drawable icon;
    public CharSequence title;
    public DialogInterface.OnKeyListener keyListener;
}
