/*
 * Stateless class exposing one shared DEFAULT instance.
 */
package unnamed;

public final class StrictModePolicy {
    public static final StrictModePolicy DEFAULT = new StrictModePolicy();
}
