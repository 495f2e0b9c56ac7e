/*
 * Owns one SavedStateStore, created with the controller and never replaced.
 */
package unnamed;

public final class SavedStateController {
    public final SavedStateStore registry = new SavedStateStore();
}
