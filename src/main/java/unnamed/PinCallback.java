package unnamed;

/**
 * Receives the result of a PIN dialog: the device token after the current PIN is confirmed, or
 * the new PIN as a char array after it is entered twice.
 */
public interface PinCallback {
    void accept(Object value);
}
