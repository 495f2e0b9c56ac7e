package unnamed;

/**
 * Kept in the activity's model store: the executor and the client callbacks of the prompt.
 */
public final class BiometricViewModel {
    public MainThreadExecutor executor;
    public PromptCallbacks callbacks;
}
