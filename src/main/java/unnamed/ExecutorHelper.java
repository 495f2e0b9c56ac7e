/*
 * Static helper whose closeExecutor accepts an ExecutorService.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

public final class ExecutorHelper {
    public static void closeExecutor(ExecutorService executor) {}
}
