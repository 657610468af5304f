package kd.epm.eb.common.examine.enums;

public enum ExamineCheckResultEnum {
    Annotation,
    NoExamine,
    NoPass,
    NoPassCanAnnotation,
    NoPassIgnore,
    OverRange,
    Pass;
}
