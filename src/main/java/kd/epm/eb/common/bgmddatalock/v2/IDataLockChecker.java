package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Map;

/**
 * Tells whether data is locked.
 */
public interface IDataLockChecker {

    /** Whether the data of those members (dimension number to member number) is locked. */
    boolean isDataLock(Map<String, String> dimMembers);
}
