// Stand-in for the host platform's type kd.bos.threads.ThreadPool.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.context.RequestContext;

/** A pool of worker threads. */
public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task);

    Future<?> submit(Runnable task);

    /** Runs the task with the given request context. */
    <T> Future<T> submit(Callable<T> task, RequestContext context);

    void execute(Runnable task, RequestContext context);

    void execute(Runnable task);

    /** The executor underneath, for its counts (active threads, queue). */
    ThreadPoolExecutor getPoolExecutor();

    String getName();

    void close();
}
