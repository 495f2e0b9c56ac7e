/*
 * Interface for objects that hand out a Router through getRouter.
 */
package unnamed;

public interface RouterProvider {
    Router getRouter();
}
