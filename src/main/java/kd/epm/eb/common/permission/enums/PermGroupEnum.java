/*
 * Two permission groups; getNumber is the value matched against the permgroup column when records
 * are read.
 */
package kd.epm.eb.common.permission.enums;

/**
 * The groups of permission.
 */
public enum PermGroupEnum {

    DATA("data"),
    MANAGER("manager");

    private final String number;

    PermGroupEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
