/*
 * Adds nothing to MapHolder, so subclasses inherit its members unchanged.
 */
package unnamed;

public class SingletonBase extends MapHolder {
}
