/*
 * Its constructor takes five values but stores none of them.
 */
package unnamed;

public final class BackEventInfo {
    public BackEventInfo(int swipeEdge, float progress, float touchX, float touchY, long frameTimeMillis) {}
}
