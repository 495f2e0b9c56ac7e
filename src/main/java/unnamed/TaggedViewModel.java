/*
 * Holds a tag map and a flag for whether state was saved.
 */
package unnamed;

import java.util.HashMap;

public final class TaggedViewModel {
    public HashMap tagMap;
    public boolean stateSaved;
}
