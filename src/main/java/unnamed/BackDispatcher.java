package unnamed;

import java.util.ArrayList;

/**
 * The back dispatcher: the last added handler takes the back press.
 */
public final class BackDispatcher {
    public TaskHandle currentHandle;
    public int currentState;
    public Object currentEvent;
    public final ArrayList handles = new ArrayList();
    public final ArrayList enabledHandles = new ArrayList();

    public final void addCallback(BackPressHandler handler, Object owner) {
        handles.add(handler);
    }

    /** False when no handler is added, so the activity handles back itself. */
    public final boolean onBackPressed() {
        if (handles.isEmpty()) return false;
        ((BackPressHandler) handles.get(handles.size() - 1)).handleOnBackPressed();
        return true;
    }

    public final void refresh() {
    }
}
