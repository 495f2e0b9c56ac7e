package unnamed;

/** One key and its value in an IterableLinkedMap. */
public final class LinkedMapEntry {
    public final Object key;
    public Object value;

    public LinkedMapEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
