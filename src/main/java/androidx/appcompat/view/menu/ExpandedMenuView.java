/*
 * An empty public class with no fields and no methods.
 */
package androidx.appcompat.view.menu;

public class ExpandedMenuView {}
