// Stand-in for the Paper server.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

/**
 * A class here; Bukkit's is an interface.
 */
public class BukkitTask {

    private final Future<?> future;

    public BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }
}
