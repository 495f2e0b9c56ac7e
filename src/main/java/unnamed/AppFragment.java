/*
 * A Fragment subclass whose getManager always returns null, so callers never receive a manager.
 */
package unnamed;

public class AppFragment extends Fragment {
    public FragmentActivityHost getManager() {
        return null;
    }
}
