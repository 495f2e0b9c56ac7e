/*
 * Single-method consumer of an Object.
 */
package unnamed;

public interface ObjectConsumer {
    void accept(Object input);
}
