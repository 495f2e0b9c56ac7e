/*
 * Base for fragments: an ActivityDelegate slot and a LifecycleTracker created with this record as
 * owner.
 */
package unnamed;

public class FragmentRecord {
    public ActivityDelegate delegate;
    public final LifecycleTracker lifecycleRegistry = new LifecycleTracker(this);

    public FragmentActivityHost getChildFragmentManager() {
        return null;
    }
}
