/*
 * Interface with no methods, serving purely as a type.
 */
package unnamed;

public interface SavedStateRegistryOwner {
}
