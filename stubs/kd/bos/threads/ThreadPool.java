// Stand-in for the host platform's type kd.bos.threads.ThreadPool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/** A pool of worker threads. */
public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task);

    Future<?> submit(Runnable task);

    void execute(Runnable task);

    /** The executor underneath, for its counts (active threads, queue). */
    ThreadPoolExecutor getPoolExecutor();

    String getName();

    void close();
}
