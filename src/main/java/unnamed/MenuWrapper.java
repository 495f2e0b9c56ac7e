package unnamed;

import android.content.Context;

import com.android.internal.view.menu.MenuBuilder;

/** A framework Menu for a SupportMenu; the platform's own MenuBuilder supplies the Menu methods. */
public final class MenuWrapper extends MenuBuilder {
    public MenuWrapper(Context context, SupportMenu menu) { super(context); }
}
