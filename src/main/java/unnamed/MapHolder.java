/*
 * Holds a LinkedHashMap, so entries iterate in insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapHolder {
    public final Map map = new LinkedHashMap();
}
