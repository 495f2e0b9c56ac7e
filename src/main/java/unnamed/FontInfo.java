/*
 * Mutable weight and italic flag describing one font.
 */
package unnamed;

public final class FontInfo {
    public int weight;
    public boolean italic;
}
