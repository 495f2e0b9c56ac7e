/*
 * A handle kept in an ActionModeWrapper group whose target is a BackDispatcher. active holds only
 * while both the handle's enabled flag and source.enabled are true. detach removes the handle from
 * the group and from both dispatcher lists. If it was the current handle, detach clears the
 * dispatcher's current fields, first cancelling source if the state was -1. Both detach and any
 * change in active make the dispatcher refresh.
 */
package unnamed;

import java.util.LinkedHashSet;

public final class TaskHandle {
    public final HandleSource source;

    public final HandleListener listener;

    public boolean active;

    public boolean enabled;

    public ActionModeWrapper group;

    public TaskHandle(HandleSource source, HandleListener listener) {
        this.source = source;
        // enabled starts true, so the initial active value depends only on source.enabled.
        this.active = source.enabled;
        this.listener = listener;
        this.enabled = true;
    }

    public final void detach() {
        ActionModeWrapper group = this.group;
        if (group == null) {
            return;
        }
        // remove returns false for a handle not in the group, so the cleanup runs once per
        // registration.
        if (((LinkedHashSet) group.items).remove(this)) {
            BackDispatcher handle = (BackDispatcher) group.target;
            if (this == handle.currentHandle) {
                if (handle.currentState == -1) {
                    source.cancel();
                }
                handle.currentHandle = null;
                handle.currentState = 0;
                handle.currentEvent = null;
            }
            handle.handles.remove(this);
            handle.enabledHandles.remove(this);
            this.group = null;
            handle.refresh();
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        boolean active = enabled && source.enabled;
        // When the combined state does not change, the dispatcher is not refreshed.
        if (this.active == active) {
            return;
        }
        this.active = active;
        ActionModeWrapper group = this.group;
        if (group != null) {
            BackDispatcher dispatcher = (BackDispatcher) group.target;
            if (dispatcher != null) {
                dispatcher.refresh();
            }
        }
    }
}
