/*
 * An AppComponent that also supplies a SuppliedView through getView.
 */
package unnamed;

public interface ViewSupplier extends AppComponent {
    SuppliedView getView();
}
