/*
 * Marker type for menu entries, declaring no methods.
 */
package unnamed;

public interface MenuItemEntry {}
