package unnamed;

/**
 * A refused PIN: the attempts left before the credentials are wiped, and the seconds to wait
 * before the next attempt is taken (0 when there is no delay).
 */
public final class RetryLimitException extends Exception {
    public final int remaining;
    public final long waitSec;

    public RetryLimitException(int remaining, long waitSec) {
        super("PIN rejected");
        this.remaining = remaining;
        this.waitSec = waitSec;
    }
}
