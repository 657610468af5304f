/*
 * Builds the module's named pools once, when the class loads, each through create. create makes a
 * ThreadPoolExecutor of daemon threads and hands it to the platform's lifecycle wrapper and
 * ThreadPool implementation.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;

/**
 * The module's shared thread pools.
 */
public final class EpmThreadPools {

    /**
     * At least 2, so HALF_CORE_POOL gets at least one thread even on one processor; e.g. 8
     * processors give 4.
     */
    private static final int CORES = Math.max(2, Runtime.getRuntime().availableProcessors());

    /** general background work */
    public static final ThreadPool CommPools = create("epm-eb-commPools", 4, 32);
    /** event handling */
    public static final ThreadPool EVENT_POOL = create("epm-eb-eventPool", 2, 8);
    /** examine checks */
    public static final ThreadPool EXAMINE_POOL = create("epm-eb-examinePool", 4, 16);
    /** work sized to half the processors */
    public static final ThreadPool HALF_CORE_POOL = create("epm-eb-halfCorePool", Math.max(1, CORES / 2), Math.max(1, CORES / 2));
    /** business rule execution */
    public static final ThreadPool RULE_EXECUTION_POOL = create("epm-eb-ruleExecutionPool", 4, 16);
    /** business rule upkeep (relations, reassignment) */
    public static final ThreadPool RULE_HANDLE_POOL = create("epm-eb-ruleHandlePool", 2, 8);
    /** task flow events */
    public static final ThreadPool TASK_FLOW_POOL = create("epm-eb-taskFlowPool", 2, 8);

    private EpmThreadPools() {
    }

    private static ThreadPool create(final String poolName, int coreThread, int maxThread) {
        // Math.max keeps the maximum at or above the core size, which ThreadPoolExecutor requires.
        // With this unbounded queue, tasks wait in it once the core threads are busy.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, Math.max(coreThread, maxThread), 30, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                // Threads are named by pool plus a per-pool counter starting at 1, e.g.
                // "epm-eb-eventPool-1".
                Thread thread = new Thread(r, poolName + "-" + counter.incrementAndGet());
                // Daemon threads do not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Core threads also end after 30 idle minutes, so an idle pool shrinks to no threads.
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(executor));
    }
}
