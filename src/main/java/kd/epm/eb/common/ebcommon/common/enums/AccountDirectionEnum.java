package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Debit / credit direction of an account, as the account member's "drcrdirect" holds it (5 debit,
 * 6 credit).
 */
public enum AccountDirectionEnum {
    NONE(0),
    DEBIT(5),
    CREDIT(6);

    private final int index;

    AccountDirectionEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * An unknown code such as 1 gives NONE instead of throwing.
     */
    public static AccountDirectionEnum getEnum(int index) {
        for (AccountDirectionEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return NONE;
    }

    /**
     * Null gives NONE, so callers need no null check.
     */
    public static AccountDirectionEnum getEnum(Integer index) {
        return index == null ? NONE : getEnum(index.intValue());
    }
}
