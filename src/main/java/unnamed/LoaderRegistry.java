/*
 * Holds a LoaderArray and a shared factory object.
 */
package unnamed;

public final class LoaderRegistry {
    public static final Object FACTORY = new Object();
    public final LoaderArray loaders = new LoaderArray();
}
