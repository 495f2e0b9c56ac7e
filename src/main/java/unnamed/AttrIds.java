/*
 * Holds one shared, mutable four-element int array, which Java fills with zeros.
 */
package unnamed;

public final class AttrIds {
    public static final int[] imageView = new int[4];
}
