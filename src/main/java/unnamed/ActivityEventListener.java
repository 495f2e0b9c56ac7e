package unnamed;

import ru.calrafen.app.MainActivity;

/**
 * Kind 0 takes configuration changes, kind 1 new intents; both mark the state as not saved.
 */
public final class ActivityEventListener implements ObjectConsumer {
    public final MainActivity activity;

    public ActivityEventListener(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void accept(Object input) {
        activity.lifecycleHelper.initialize();
    }
}
