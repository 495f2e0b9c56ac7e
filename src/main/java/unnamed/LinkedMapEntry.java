package unnamed;

public interface LinkedMapEntry {
}
