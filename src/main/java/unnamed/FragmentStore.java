/*
 * Fragment store whose getActiveFragments returns a fresh ArrayList on each call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class FragmentStore {
    public final List getActiveFragments() {
        return new ArrayList();
    }
}
