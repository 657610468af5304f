package kd.epm.eb.common.analysereport.constants;

/**
 * The steps of a ranking function, each stored with its own data.
 */
public enum FunctionStepEnum {
    MEMBERFILTER("memberfilter"),
    SORTWAY("sortway"),
    SHOWLAYOUT("showlayout"),
    FIELDLAYOUT("fieldlayout");

    /**
     * The key the step's data is stored under; it is the constant name in lower case.
     */
    private final String number;

    FunctionStepEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
