/*
 * Two mutable public slots: a starting Step and a following Transform.
 */
package unnamed;

public final class SequenceSource {
    public Step start;
    public Transform next;
}
