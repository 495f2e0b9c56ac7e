/*
 * Lifecycle owner interface extending SuppliedView, adding no methods.
 */
package unnamed;

public interface LifecycleOwner extends SuppliedView {
}
