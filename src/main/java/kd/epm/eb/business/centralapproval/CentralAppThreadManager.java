/*
 * Lazily builds one shared thread pool, using double-checked locking on the class, and returns the
 * same instance on every later call.
 */
package kd.epm.eb.business.centralapproval;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 集中审批（及执行分析）批量处理用的公共线程池，按需创建一次，之后共用。
 */
public final class CentralAppThreadManager {

    private static final int CORE_THREADS = 4;

    private static final int MAX_THREADS = 8;

    /**
     * volatile makes the fully built executor visible to threads that read it outside the
     * synchronized block.
     */
    private static volatile ExecutorService centralAppProPool;

    private CentralAppThreadManager() {
    }

    public static ExecutorService getCentralAppProPool() {
        if (centralAppProPool == null) {
            synchronized (CentralAppThreadManager.class) {
                if (centralAppProPool == null) {
                    // The queue is unbounded, so once the 4 core threads are busy new tasks wait
                    // in the queue instead of starting extra threads.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_THREADS, MAX_THREADS, 10, TimeUnit.MINUTES,
                            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        private final AtomicInteger counter = new AtomicInteger(0);

                        @Override
                        public Thread newThread(Runnable r) {
                            // The counter numbers the threads centralAppProPool-1, -2 and so on,
                            // in the order they are created.
                            Thread thread = new Thread(r, "centralAppProPool-" + counter.incrementAndGet());
                            // Daemon threads do not keep the JVM alive at shutdown.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
                    // Core threads also stop after 10 idle minutes, so an idle pool ends up
                    // holding no threads.
                    executor.allowCoreThreadTimeOut(true);
                    centralAppProPool = executor;
                }
            }
        }
        return centralAppProPool;
    }
}
