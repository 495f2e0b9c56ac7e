/*
 * Font family made of an array of FontFileEntry items.
 */
package unnamed;

public final class FontFileFamily extends FontFamilyBase {
    public FontFileFamily(FontFileEntry[] entries) {}
}
