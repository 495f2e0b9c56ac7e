package unnamed;

public class IterableLinkedMap {
    public LinkedMapEntry getEntry(Object key) {
        return null;
    }

    public Object removeEntry(Object key) {
        return null;
    }
}
