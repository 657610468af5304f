package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Debit / credit direction of an account.
 */
public enum AccountDirectionEnum {
    NONE(0),
    DEBIT(1),
    CREDIT(-1);

    private final int index;

    AccountDirectionEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static AccountDirectionEnum getEnum(int index) {
        for (AccountDirectionEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return NONE;
    }

    public static AccountDirectionEnum getEnum(Integer index) {
        return index == null ? NONE : getEnum(index.intValue());
    }
}
