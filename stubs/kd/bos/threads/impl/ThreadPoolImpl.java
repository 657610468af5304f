// Stand-in for the host platform's type kd.bos.threads.impl.ThreadPoolImpl.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;

/** A thread pool over a java.util.concurrent executor. */
public class ThreadPoolImpl implements ThreadPool {

    private final String name;
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) {
        this(null, executor);
    }

    public ThreadPoolImpl(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        return executor.submit(() -> {
            RequestContext old = RequestContext.get();
            RequestContext.set(context);
            try {
                return task.call();
            } finally {
                RequestContext.set(old);
            }
        });
    }

    @Override
    public void execute(Runnable task, RequestContext context) {
        executor.execute(() -> {
            RequestContext old = RequestContext.get();
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(old);
            }
        });
    }

    @Override
    public ThreadPoolExecutor getPoolExecutor() {
        ExecutorService e = executor;
        if (e instanceof ThreadLifeCycleManager.ContextExecutorService) {
            e = ((ThreadLifeCycleManager.ContextExecutorService) e).getDelegate();
        }
        if (e instanceof ThreadPoolExecutor) {
            return (ThreadPoolExecutor) e;
        }
        throw new IllegalStateException("pool " + name + " does not run on a ThreadPoolExecutor");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void close() {
        executor.shutdown();
    }
}
