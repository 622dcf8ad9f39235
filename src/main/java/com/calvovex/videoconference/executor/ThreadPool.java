/*
 * One process-wide cached pool: execute reuses an idle thread or starts a new daemon thread, so
 * these threads never keep the process from exiting.
 */
package com.calvovex.videoconference.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared cached pool of daemon threads for short background jobs. */
public class ThreadPool {
    private static final ThreadPool INSTANCE = new ThreadPool();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ThreadPool");
        t.setDaemon(true);
        return t;
    });

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
