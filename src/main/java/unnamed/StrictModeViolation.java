/*
 * An unchecked exception carrying its message and the Fragment it concerns.
 */
package unnamed;

public final class StrictModeViolation extends RuntimeException {
    public final Fragment fragment;

    public StrictModeViolation(Fragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }
}
