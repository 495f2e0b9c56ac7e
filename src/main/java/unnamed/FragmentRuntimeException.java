/*
 * Unchecked exception for fragment errors, carrying a message, a cause, or both.
 */
package unnamed;

public final class FragmentRuntimeException extends RuntimeException {
    public FragmentRuntimeException(final String msg) {
        super(msg);
    }

    public FragmentRuntimeException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public FragmentRuntimeException(final Throwable cause) {
        super(cause);
    }
}
