/*
 * Built from the main activity and an int kind.
 */
package unnamed;

import ru.calrafen.app.MainActivity;

public final class LifecycleStateSaver {
    public LifecycleStateSaver(MainActivity activity, int kind) {
    }
}
