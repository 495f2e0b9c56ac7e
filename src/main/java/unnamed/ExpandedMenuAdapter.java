/*
 * Menu list adapter built from a MenuPresenter, with item lookup by position.
 */
package unnamed;

public final class ExpandedMenuAdapter {
    public ExpandedMenuAdapter(MenuPresenter presenter) {}

    public void notifyDataSetChanged() {}

    public Object getItem(int position) { return null; }
}
