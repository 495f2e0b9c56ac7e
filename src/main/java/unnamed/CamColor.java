/*
 * Both factories return a CamColor whose fields are all zero, and toColor returns 0 whatever the
 * viewing conditions, so no colour is converted.
 */
package unnamed;

public final class CamColor {
    public float hue;
    public float chroma;
    public float j;
    public float jstar;
    public float astar;
    public float bstar;

    public static CamColor fromColor(int color) { return new CamColor(); }

    public static CamColor fromJch(float j, float chroma, float hue) { return new CamColor(); }

    public int toColor(ViewingConditions viewingConditions) { return 0; }
}
