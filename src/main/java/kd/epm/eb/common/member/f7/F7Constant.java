package kd.epm.eb.common.member.f7;

public enum F7Constant {
    DEFAULT_SHOW_FIELDS,
    MULTI_VAR_ID,
    SINGLE_VAR_ID,
    VAR_TYPE_ID;
}
