/*
 * Holds a lock object, a pending list and a running flag. The constructor throws
 * NullPointerException when executor is null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class TaskQueue {
    public final Object lock = new Object();
    public final ArrayList pending = new ArrayList();
    public boolean running;

    public TaskQueue(Executor executor, QueueCallback callback) {
        executor.getClass();
    }
}
