/*
 * A plain View whose title and subtitle getters always return null and whose setters, including
 * those for the custom view and title-optional flag, store nothing. The two public fields are only
 * held for callers.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

import unnamed.ContextMenuPresenter;

public class ActionBarContextView extends View {
    public ContextMenuPresenter actionMenuPresenter;
    public boolean titleOptional;

    public ActionBarContextView(Context context) { super(context); }

    public CharSequence getTitle() { return null; }

    public void setTitle(CharSequence title) {}

    public CharSequence getSubtitle() { return null; }

    public void setSubtitle(CharSequence subtitle) {}

    public void setCustomView(View view) {}

    public void setTitleOptional(boolean optional) {}
}
