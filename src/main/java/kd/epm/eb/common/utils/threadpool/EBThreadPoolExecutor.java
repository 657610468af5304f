package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.threads.ThreadPools;

/**
 * A thread pool of the module; single background tasks go to the platform's one-off threads.
 */
public class EBThreadPoolExecutor {

    private final ThreadPoolExecutor executor;

    public EBThreadPoolExecutor(int coreSize, int maxSize, long keepAlive, TimeUnit unit, BlockingQueue<Runnable> queue) {
        // Under ThreadPoolExecutor rules, threads beyond coreSize start only once the queue is
        // full.
        this.executor = new ThreadPoolExecutor(coreSize, maxSize, keepAlive, unit, queue);
    }

    public ThreadPoolExecutor getPoolExecutor() {
        return executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    /** Runs the task once in the background under the name. */
    public static void executeOnce(Runnable task, String name) {
        // This does not use the instance pool. Note that the platform takes the name first.
        ThreadPools.executeOnce(name, task);
    }
}
