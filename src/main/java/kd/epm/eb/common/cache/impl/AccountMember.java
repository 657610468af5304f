package kd.epm.eb.common.cache.impl;

/**
 * An account member: it belongs to a dataset and carries its debit/credit direction.
 */
public class AccountMember extends Member {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as the stored int code; 0 when not set.
     */
    private int direction;

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
