/*
 * Final class declaring no members.
 */
package unnamed;

public final class ObjectType {}
