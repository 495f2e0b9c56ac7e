package unnamed;

public interface SuppliedView {
}
