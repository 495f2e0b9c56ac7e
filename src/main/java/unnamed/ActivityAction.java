/*
 * Clears the activity's saving flag, then shows the success toast for mode 2 and the failure toast
 * for every other mode, not only for 3.
 */
package unnamed;

import ru.calrafen.app.MainActivity;

/** End of a save on the UI thread: 2 saved, 3 failed. */
public final class ActivityAction implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public ActivityAction(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        activity.savingFile = false;
        activity.showToast(mode == 2 ? "Файл сохранён." : "Не удалось сохранить файл. Войдите снова и повторите загрузку.");
    }
}
