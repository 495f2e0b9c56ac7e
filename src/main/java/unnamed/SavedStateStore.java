/*
 * Maps string keys to providers in a plain HashMap, so registering a key twice keeps only the
 * latest provider; scheduleRecreation does nothing.
 */
package unnamed;

import java.util.HashMap;

/**
 * Keeps the state providers by key.
 */
public final class SavedStateStore implements LifecycleOwner {
    public final HashMap providers = new HashMap();

    public final void registerProvider(String key, LifecycleStateSaver provider) {
        providers.put(key, provider);
    }

    public final void scheduleRecreation() {
    }
}
