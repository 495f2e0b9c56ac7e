/*
 * Marker type for menu item data, declaring no methods.
 */
package unnamed;

public interface MenuItemData {}
