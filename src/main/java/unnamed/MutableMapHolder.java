/*
 * A MapHolder whose constructors copy all entries from another holder, or from
 * DefaultSingleton.INSTANCE whatever defaultsMask holds.
 */
package unnamed;

public final class MutableMapHolder extends MapHolder {
    public MutableMapHolder(int defaultsMask) {
        this(DefaultSingleton.INSTANCE);
    }

    public MutableMapHolder(MapHolder value) {
        this.map.putAll(value.map);
    }
}
