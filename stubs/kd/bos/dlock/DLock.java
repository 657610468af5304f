// Stand-in for the host platform's type kd.bos.dlock.DLock.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named lock, held in this process: every DLock of the same name shares one lock. A lock made
 * by create() cannot be taken twice by the same thread; one made by createReentrant() can.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String name;
    private final boolean reentrant;
    private final ReentrantLock lock;
    private int holds;
    private boolean fastMode;

    private DLock(String name, boolean reentrant) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("lock name is empty");
        }
        this.name = name;
        this.reentrant = reentrant;
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock(true));
    }

    public static DLock create(String name) {
        return new DLock(name, false);
    }

    public static DLock createReentrant(String name) {
        return new DLock(name, true);
    }

    public String getName() {
        return name;
    }

    /** Asks for the short-wait mode of the lock service; in this process every lock is local. */
    public DLock fastMode() {
        this.fastMode = true;
        return this;
    }

    public boolean isFastMode() {
        return fastMode;
    }

    private boolean heldElsewhereByThisThread() {
        return !reentrant && lock.isHeldByCurrentThread();
    }

    /** Waits until the lock is taken. */
    public void lock() {
        if (heldElsewhereByThisThread()) {
            throw new IllegalStateException("lock " + name + " is already held by this thread");
        }
        lock.lock();
        holds++;
    }

    /** Takes the lock if it is free; false otherwise. */
    public boolean tryLock() {
        if (heldElsewhereByThisThread()) {
            return false;
        }
        boolean ok = lock.tryLock();
        if (ok) {
            holds++;
        }
        return ok;
    }

    /** Waits at most the given milliseconds for the lock. */
    public boolean tryLock(long waitMillis) {
        if (heldElsewhereByThisThread()) {
            return false;
        }
        try {
            boolean ok = lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
            if (ok) {
                holds++;
            }
            return ok;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases one hold of this DLock; nothing happens when it holds none. */
    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    /** Releases every hold this DLock still has. */
    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
