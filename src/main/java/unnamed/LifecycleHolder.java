package unnamed;

/**
 * Fragment lifecycle callbacks; kind 6 keeps dialog windows secure (CredentialStore dispatch).
 */
public final class LifecycleHolder implements FragmentCallbacks {
    public LifecycleHolder(int kind) {
    }
}
