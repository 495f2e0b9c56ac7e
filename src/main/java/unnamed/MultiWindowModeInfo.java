/*
 * Single enabled flag for multi-window mode.
 */
package unnamed;

public final class MultiWindowModeInfo {
    public boolean enabled;
}
