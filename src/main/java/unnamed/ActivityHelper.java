package unnamed;

import java.util.concurrent.Executor;

import ru.calrafen.app.MainActivity;

/**
 * Runs the prompt's results on the main thread.
 */
public final class ActivityHelper implements Executor {
    public final MainActivity activity;

    public ActivityHelper(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute(Runnable command) {
        activity.runOnUiThread(command);
    }
}
