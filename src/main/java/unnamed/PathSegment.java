/*
 * Path command letter plus parameters; the copy constructor clones the array rather than sharing
 * it.
 */
package unnamed;

public final class PathSegment {
    public char type;
    public float[] params;

    public PathSegment(char type, float[] params) { this.type = type; this.params = params; }

    public PathSegment(PathSegment other) { this(other.type, other.params.clone()); }
}
