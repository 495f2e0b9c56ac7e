/*
 * Base class with an enabled flag and a cancel method subclasses can override.
 */
package unnamed;

public class HandleSource {
    public boolean enabled;

    public void cancel() {
    }
}
