package kd.epm.eb.common.pojo;

/**
 * What a number-check tip is about.
 */
public enum NumberTipTypeEnum {

    CODE("code"),
    NAME("name");

    /**
     * The lower-case text of the kind, used instead of the constant name.
     */
    private final String number;

    NumberTipTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
