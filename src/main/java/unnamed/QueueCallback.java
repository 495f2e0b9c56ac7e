/*
 * Interface declaring no methods, used as a type only.
 */
package unnamed;

public interface QueueCallback {
}
