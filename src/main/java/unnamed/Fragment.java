/*
 * FragmentRecord subclass adding a parent fragment and check hooks.
 */
package unnamed;

public class Fragment extends FragmentRecord {
    public Fragment parentFragment;

    public boolean isCheckEnabled() {
        return false;
    }

    public void runChecks() {
    }
}
