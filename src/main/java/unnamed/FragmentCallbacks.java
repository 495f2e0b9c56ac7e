/*
 * Marker interface with no methods, implemented by LifecycleHolder.
 */
package unnamed;

public interface FragmentCallbacks {
}
