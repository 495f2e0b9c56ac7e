/*
 * Abstract contract for an action mode. Subclasses supply finishing, invalidation, the menu and
 * its inflater, and the title, subtitle and custom-view accessors, with setters that take either a
 * resource id or text. The public titleOptional field is plain shared state that implementations
 * of the title-optional methods may read or set.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public abstract class SupportActionMode {
    public boolean titleOptional;

    public abstract void finish();
    public abstract View getCustomView();
    public abstract Menu getMenu();
    public abstract MenuInflater getMenuInflater();
    public abstract CharSequence getSubtitle();
    public abstract CharSequence getTitle();
    public abstract void invalidate();
    public abstract boolean isTitleOptional();
    public abstract void setCustomView(View view);
    public abstract void setSubtitle(int resId);
    public abstract void setSubtitle(CharSequence subtitle);
    public abstract void setTitle(int resId);
    public abstract void setTitle(CharSequence title);
    public abstract void setTitleOptionalHint(boolean optional);
}
