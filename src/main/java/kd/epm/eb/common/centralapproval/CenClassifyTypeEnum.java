package kd.epm.eb.common.centralapproval;

/**
 * Classification of a centralized approval plan, by the number stored in "classify".
 */
public enum CenClassifyTypeEnum {
    /** approved by the central orgs */
    CENTRAL("1"),
    /** approved by the approval classification */
    CLASSIFY("2");

    private final String number;

    CenClassifyTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns null for any number other than "1" or "2", including null, so callers must handle
     * the missing case.
     */
    public static CenClassifyTypeEnum getTypeByNumber(String number) {
        for (CenClassifyTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
