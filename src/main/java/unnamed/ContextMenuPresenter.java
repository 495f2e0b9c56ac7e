/*
 * A one-method interface whose showOverflowMenu returns a boolean to its callers.
 */
package unnamed;

public interface ContextMenuPresenter {
    boolean showOverflowMenu();
}
