package kd.epm.eb.common.examine.enums;

public enum ExamineInfoTypeEnum {
    LEFT_DIVISOR,
    LEFT_VALUE,
    RIGHT_DIVISOR,
    RIGHT_VALUE;
}
