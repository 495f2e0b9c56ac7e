/*
 * Interface for objects that return a SavedStateRegistryOwner from getWindowState.
 */
package unnamed;

public interface StateProvider {
    SavedStateRegistryOwner getWindowState();
}
