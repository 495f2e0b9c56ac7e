/*
 * Font request: provider authority, package, query, certificate sets, system font and variation
 * string.
 */
package unnamed;

import java.util.List;

public final class FontQuery {
    public FontQuery(String authority, String pkg, String query, List<List<byte[]>> certificates, String systemFont, String variation) {}
}
