/*
 * Immutable pairing of an ActionModeWrapper key with an int index.
 */
package unnamed;

public final class KeyIndexPair {
    public final ActionModeWrapper key;
    public final int index;
    public KeyIndexPair(ActionModeWrapper key, int index) { this.key = key; this.index = index; }
}
