/*
 * A supplier-style interface whose single get returns an Object.
 */
package unnamed;

public interface Step {
    Object get();
}
