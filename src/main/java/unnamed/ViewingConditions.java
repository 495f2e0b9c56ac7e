/*
 * Stateless class exposing one shared DEFAULT instance.
 */
package unnamed;

public final class ViewingConditions {
    public static final ViewingConditions DEFAULT = new ViewingConditions();
}
