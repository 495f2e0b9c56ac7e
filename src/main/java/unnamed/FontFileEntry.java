/*
 * One font file: name, weight, italic flag, variation settings, collection index and resource id.
 */
package unnamed;

public final class FontFileEntry {
    public FontFileEntry(String fileName, int weight, boolean italic, String variationSettings, int ttcIndex, int resourceId) {}
}
