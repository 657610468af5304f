// Stand-in for the host platform's type kd.bos.thread.ThreadLifeCycleManager.
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

/** Wraps executors so that a task runs with the request context of the thread that gave it. */
public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return new ContextExecutorService(executor);
    }

    /** Runs the task with the context captured now, restoring the worker's own context after. */
    public static Runnable wrap(Runnable task) {
        final RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext old = RequestContext.get();
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(old);
            }
        };
    }

    public static <T> Callable<T> wrap(Callable<T> task) {
        final RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext old = RequestContext.get();
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(old);
            }
        };
    }

    /** An executor handing every task, with the giver's context, to the wrapped executor. */
    public static final class ContextExecutorService extends AbstractExecutorService {
        private final ExecutorService delegate;

        ContextExecutorService(ExecutorService delegate) {
            this.delegate = delegate;
        }

        public ExecutorService getDelegate() {
            return delegate;
        }

        @Override
        public void execute(Runnable command) {
            delegate.execute(wrap(command));
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }
}
