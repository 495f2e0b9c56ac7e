/*
 * Runs an action mode on an ActionBarContextView. Title, subtitle and custom-view setters go
 * straight to that view. Menu refreshes, item clicks and teardown go through store, whose holder
 * is cast to a SupportActionModeCallbackWrapper. finish runs once: it announces a window state
 * change for accessibility and then hands this mode to store.finishActionMode. The custom view is
 * held only weakly, so getCustomView may return null after the view is collected.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ContextActionMode extends SupportActionMode implements MenuCallback {
    public Context context;
    public ActionBarContextView actionBarView;
    public WeakReference viewRef;
    public SupportMenu menu;
    /**
     * Set on the first finish call so that any later call returns at once, with no second event or
     * store callback.
     */
    public boolean finished;
    public CredentialStore store;

    @Override
    public final void finish() {
        if (this.finished) {
            return;
        }
        this.finished = true;
        // The accessibility event is sent before store tears the mode down, while the context bar
        // is still in place.
        this.actionBarView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        this.store.finishActionMode(this);
    }

    @Override
    public final View getCustomView() {
        Reference viewRef = this.viewRef;
        if (viewRef != null) {
            return (View) viewRef.get();
        }
        return null;
    }

    @Override
    public final SupportMenu getMenu() {
        return this.menu;
    }

    @Override
    public final void onMenuModeChange(SupportMenu changedMenu) {
        // A menu mode change re-runs prepareActionMode through invalidate, then opens the overflow
        // menu only if the bar has a presenter.
        this.invalidate();
        ContextMenuPresenter menuPopupHelper = this.actionBarView.actionMenuPresenter;
        if (menuPopupHelper != null) {
            menuPopupHelper.showOverflowMenu();
        }
    }

    @Override
    public final boolean onMenuItemSelected(SupportMenu sourceMenu, MenuItem menuItem) {
        // store.holder is the SupportActionModeCallbackWrapper, as in finishActionMode and prepareActionMode.
        return ((SupportActionModeCallbackWrapper) this.store.holder).onActionItemClicked(this, menuItem);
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
        return this.actionBarView.titleOptional;
    }

    @Override
    public final void setCustomView(View view) {
        this.actionBarView.setCustomView(view);
        // Passing null clears the reference, so getCustomView then returns null instead of a stale
        // view.
        this.viewRef = view != null ? new WeakReference(view) : null;
    }

    @Override
    public final void setSubtitle(int resId) {
        // The resource id is resolved through context and passed to the CharSequence overload, so
        // both forms end in the same view call.
        setSubtitle(this.context.getString(resId));
    }

    @Override
    public final void setSubtitle(CharSequence subtitle) {
        this.actionBarView.setSubtitle(subtitle);
    }

    @Override
    public final void setTitle(int resId) {
        setTitle(this.context.getString(resId));
    }

    @Override
    public final void setTitle(CharSequence title) {
        this.actionBarView.setTitle(title);
    }

    @Override
    public final void setTitleOptionalHint(boolean optional) {
        // The inherited flag is kept in step with the view, but isTitleOptional reads the view's
        // own titleOptional, not this field.
        this.titleOptional = optional;
        this.actionBarView.setTitleOptional(optional);
    }
}
