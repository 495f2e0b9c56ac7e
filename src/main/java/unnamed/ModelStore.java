/*
 * HashMap of models that ModelProvider reads and fills.
 */
package unnamed;

import java.util.HashMap;

public final class ModelStore {
    public final HashMap map = new HashMap();
}
