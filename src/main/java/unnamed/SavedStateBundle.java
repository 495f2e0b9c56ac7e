/*
 * Wraps a Map: the no-argument form starts an empty insertion-ordered map, and the other keeps the
 * caller's map itself.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStateBundle {
    public final Map values;

    public SavedStateBundle() {
        this.values = new LinkedHashMap();
    }

    public SavedStateBundle(Map values) {
        this.values = values;
    }
}
