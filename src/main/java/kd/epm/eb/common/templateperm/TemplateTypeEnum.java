package kd.epm.eb.common.templateperm;

public enum TemplateTypeEnum {
    APPLY,
    BUDGET;
}
