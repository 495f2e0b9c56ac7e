package unnamed;

/**
 * Kept in the activity's model store: the executor and the client callbacks of the prompt.
 */
public final class PinViewModel {
    public ActivityHelper activityHelper;
    public PinCallbacks callbacks;
}
