/*
 * Carries one mutable boolean, enabled, which callers read and write directly.
 */
package unnamed;

public final class PictureInPictureModeInfo {
    public boolean enabled;
}
