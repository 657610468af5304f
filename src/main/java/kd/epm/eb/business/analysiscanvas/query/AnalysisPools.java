/*
 * Builds two shared static thread pools when the class loads. Both go through create, which gives
 * them named daemon threads, a thirty-minute idle timeout that also applies to core threads, and a
 * ThreadLifeCycleManager wrapper.
 */
package kd.epm.eb.business.analysiscanvas.query;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;

/**
 * 分析画布计算用的线程池：ITEM_CALC_POOL 跑组件计算（查询项、报表项并行），
 * QUERY_POOL 跑每个 QueryDto 的 olap 查询。两者分开，避免组件任务占满查询线程而互相等待。
 */
public final class AnalysisPools {

    public static final ThreadPool ITEM_CALC_POOL = create("analysisCanvasItemCalcPool", 4, 16);

    public static final ThreadPool QUERY_POOL = create("analysisCanvasQueryPool", 8, 32);

    private AnalysisPools() {
    }

    private static ThreadPool create(final String poolName, int coreThread, int maxThread) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            // Each pool has its own counter, so thread names run poolName-1, poolName-2 and so on.
            private final AtomicInteger counter = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, poolName + "-" + counter.incrementAndGet());
                // Daemon threads do not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Lets core threads end as well after 30 idle minutes, so an unused pool shrinks to zero
        // threads.
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(executor));
    }
}
