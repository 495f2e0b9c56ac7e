package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Action mode shown in an ActionBarContextView. Menu events and preparation are forwarded to the
 * store.
 */
public final class ContextActionMode extends ActionMode2 implements MenuCallback {
    public Context context;
    public ActionBarContextView actionBarView;
    public WeakReference viewRef;
    public SupportMenu menu;
    public boolean finished;
    public CredentialStore store;

    @Override
    public final void finish() {
        // Finishing is one-shot. Later calls send no event and do not notify the store again.
        if (this.finished) {
            return;
        }
        this.finished = true;
        // 32 is AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED.
        this.actionBarView.sendAccessibilityEvent(32);
        this.store.finishActionMode(this);
    }

    @Override
    public final View getCustomView() {
        // Returns null when no custom view was set or the view has been collected.
        Reference actionBarView = this.viewRef;
        if (actionBarView != null) {
            return (View) actionBarView.get();
        }
        return null;
    }

    @Override
    public final SupportMenu getMenu() {
        return this.menu;
    }

    @Override
    public final void onMenuModeChange(SupportMenu changedMenu) {
        // The menu is prepared again before the overflow menu is shown.
        this.invalidate();
        ContextMenuPresenter menuPopupHelper = this.actionBarView.e;
        if (menuPopupHelper != null) {
            menuPopupHelper.showOverflowMenu();
        }
    }

    @Override
    public final boolean onMenuItemSelected(SupportMenu sourceMenu, MenuItem menuItem) {
        // store.holder is the ActionMode2Wrapper, as in finishActionMode and prepareActionMode.
        return ((ActionMode2Wrapper) this.store.holder).onActionItemClicked(this, menuItem);
    }

    @Override
    public final ActionMenuInflater getMenuInflater() {
        return new ActionMenuInflater(this.actionBarView.getContext());
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.actionBarView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return this.actionBarView.getTitle();
    }

    @Override
    public final void invalidate() {
        this.store.prepareActionMode(this, this.menu);
    }

    @Override
    public final boolean isTitleOptional() {
        return this.actionBarView.s;
    }

    @Override
    public final void setCustomView(View view) {
        this.actionBarView.setCustomView(view);
        // Held weakly, so this mode does not keep the view alive.
        this.viewRef = view != null ? new WeakReference(view) : null;
    }

    @Override
    public final void setSubtitle(int i) {
        setSubtitle(this.context.getString(i));
    }

    @Override
    public final void setSubtitle(CharSequence charSequence) {
        this.actionBarView.setSubtitle(charSequence);
    }

    @Override
    public final void setTitle(int i) {
        setTitle(this.context.getString(i));
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        this.actionBarView.setTitle(charSequence);
    }

    @Override
    public final void setTitleOptionalHint(boolean optional) {
        // The flag is kept on the mode and also pushed to the view.
        this.titleOptional = optional;
        this.actionBarView.setTitleOptional(optional);
    }
}
