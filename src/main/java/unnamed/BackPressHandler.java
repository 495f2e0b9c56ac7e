/*
 * Passes each back press it receives to the activity's confirmExit; BackDispatcher calls it when
 * it is the newest handler added.
 */
package unnamed;

import ru.calrafen.app.MainActivity;

public final class BackPressHandler {
    public final MainActivity activity;

    public BackPressHandler(MainActivity activity) { this.activity = activity; }

    public void handleOnBackPressed() { activity.confirmExit(); }
}
