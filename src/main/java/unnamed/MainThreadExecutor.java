/*
 * Uses Activity.runOnUiThread, which runs the command at once on the main thread and posts it
 * otherwise.
 */
package unnamed;

import java.util.concurrent.Executor;

import ru.calrafen.app.MainActivity;

/**
 * Runs the prompt's results on the main thread.
 */
public final class MainThreadExecutor implements Executor {
    public final MainActivity activity;

    public MainThreadExecutor(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute(Runnable command) {
        activity.runOnUiThread(command);
    }
}
