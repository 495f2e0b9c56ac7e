/*
 * Parallel arrays of int keys and values with a used size.
 */
package unnamed;

public final class LoaderArray {
    public int size;
    public Object[] values;
    public int[] keys;
}
