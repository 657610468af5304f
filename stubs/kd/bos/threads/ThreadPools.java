// Stand-in for the host platform's type kd.bos.threads.ThreadPools.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.ThreadPoolImpl;

/** Makes thread pools; tasks run with the request context of the thread that gave them. */
public class ThreadPools {

    private static ThreadFactory factory(final String name) {
        final AtomicInteger counter = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** A pool of exactly size threads. */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return newCachedThreadPool(name, size, size);
    }

    /** A pool keeping coreSize threads and growing to maxSize; idle threads end after a minute. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory(name));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPoolImpl(name, ThreadLifeCycleManager.wrapExecutorService(executor));
    }

    /** Runs one task on a thread of its own, with the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        Thread t = factory(name).newThread(ThreadLifeCycleManager.wrap(task));
        t.start();
    }
}
