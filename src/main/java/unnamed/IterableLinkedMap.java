/*
 * List-backed map whose lookup and removal scan entries with equals, so each costs O(n).
 */
package unnamed;

import java.util.ArrayList;

/** Entries kept in the order they were added; getEntry walks them. */
public class IterableLinkedMap {
    public final ArrayList<LinkedMapEntry> order = new ArrayList<>();

    public LinkedMapEntry getEntry(Object key) {
        // Stored keys must be non-null, since equals is called on them; the first match wins.
        for (LinkedMapEntry entry : order) if (entry.key.equals(key)) return entry;
        return null;
    }

    public final LinkedMapEntry put(Object key, Object value) {
        LinkedMapEntry entry = new LinkedMapEntry(key, value);
        // A duplicate key adds a second entry, which getEntry cannot reach until the first is
        // removed.
        order.add(entry);
        return entry;
    }

    public Object removeEntry(Object key) {
        LinkedMapEntry entry = getEntry(key);
        if (entry == null) return null;
        order.remove(entry);
        return entry.value;
    }
}
