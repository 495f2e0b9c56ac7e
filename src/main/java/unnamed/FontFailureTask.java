/*
 * Runnable created from app components and an int status.
 */
package unnamed;

public final class FontFailureTask implements Runnable {
    public FontFailureTask(AppComponents components, int status) {}

    @Override
    public void run() {}
}
