package unnamed;

import java.util.HashMap;

/**
 * Entries are looked up through a HashMap; putIfAbsent and removeEntry keep that map in step with
 * the base structure.
 */
public final class MapBackedRegistry extends IterableLinkedMap {
    public final HashMap entries = new HashMap();

    @Override
    public final LinkedMapEntry getEntry(Object obj) {
        return (LinkedMapEntry) this.entries.get(obj);
    }

    /** Returns the value already held for key, or adds value and returns null. */
    public final Object putIfAbsent(Object key, Object value) {
        LinkedMapEntry current = getEntry(key);
        if (current != null) return current.value;
        this.entries.put(key, put(key, value));
        return null;
    }

    @Override
    public final Object removeEntry(Object obj) {
        // Removes from the base structure first, then drops the key from the index.
        Object removed = super.removeEntry(obj);
        this.entries.remove(obj);
        return removed;
    }
}
