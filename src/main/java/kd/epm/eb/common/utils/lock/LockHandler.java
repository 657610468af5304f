package kd.epm.eb.common.utils.lock;

/**
 * Something that takes the locks a calculation needs before it runs.
 */
public interface LockHandler {

    /** Takes the locks (waiting as the holder decides); fails when they cannot be had. */
    void tryLock();
}
