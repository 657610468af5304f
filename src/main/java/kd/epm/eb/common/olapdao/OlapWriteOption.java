/*
 * Carries the flags of one cube write as plain serializable state with no logic of its own. Every
 * flag is a primitive boolean, so a new instance has all four false until a setter is called. Each
 * flag has its own getter and setter and no flag depends on another.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * Options of a cube write: add to the stored values, check permission, data locks.
 */
public class OlapWriteOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean increment;
    private boolean validPerm;
    /**
     * ignoreDataLock and dataLockThrowErr are separate fields, and setting one leaves the other
     * unchanged.
     */
    private boolean ignoreDataLock;
    private boolean dataLockThrowErr;

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public boolean isIgnoreDataLock() {
        return ignoreDataLock;
    }

    public void setIgnoreDataLock(boolean ignoreDataLock) {
        this.ignoreDataLock = ignoreDataLock;
    }

    public boolean isDataLockThrowErr() {
        return dataLockThrowErr;
    }

    public void setDataLockThrowErr(boolean dataLockThrowErr) {
        this.dataLockThrowErr = dataLockThrowErr;
    }
}
