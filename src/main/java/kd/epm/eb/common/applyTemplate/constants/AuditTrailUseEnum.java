package kd.epm.eb.common.applyTemplate.constants;

/**
 * What an audit-trail member is used for on apply templates.
 */
public enum AuditTrailUseEnum {
    ADJUST_LEAF("1"),
    ADJUST_NON_LEAF("2"),
    SPLIT_PROPORTION("3"),
    DECOMPOSE("4");

    /**
     * Codes start at "1", so a code never equals the ordinal.
     */
    private final String code;

    AuditTrailUseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
