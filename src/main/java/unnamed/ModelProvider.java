/*
 * Model keys are the class name behind a fixed default-key prefix.
 */
package unnamed;

/**
 * Gives the store's model of a class, creating and caching it on first use.
 */
public final class ModelProvider {
    public final ModelStore store;

    public ModelProvider(ModelStore store, Object factory) {
        this.store = store;
    }

    public final Object get(Class type) {
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + type.getName();
        Object model = store.map.get(key);
        // isInstance is false for a missing entry, so a null or a value of another class is
        // replaced.
        if (type.isInstance(model)) return model;
        try {
            // Needs a no-argument constructor; otherwise a RuntimeException wraps the reflective
            // error.
            model = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + type, e);
        }
        store.map.put(key, model);
        return model;
    }
}
