/*
 * Abstract base extended by FontFamilyResult and FontFileFamily.
 */
package unnamed;

public abstract class FontFamilyBase {}
