/*
 * Two report states stored as letters, read by status(): UNWEAVE is "A" and WEAVING is "B".
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Status of a report instance.
 */
public enum ReportStatusEnum {
    UNWEAVE("A"),
    WEAVING("B");

    private final String status;

    ReportStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }
}
