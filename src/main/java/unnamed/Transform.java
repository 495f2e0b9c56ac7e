/*
 * A single mutable slot, step, holding any object.
 */
package unnamed;

public final class Transform {
    public Object step;
}
