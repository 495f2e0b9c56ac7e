/*
 * Font family from queries, fetch strategy, timeout and system family name.
 */
package unnamed;

import java.util.List;

public final class FontFamilyResult extends FontFamilyBase {
    public FontFamilyResult(List queries, int fetchStrategy, int timeout, String systemFontFamily) {}
}
