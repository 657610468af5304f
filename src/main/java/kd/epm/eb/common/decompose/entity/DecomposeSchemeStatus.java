package kd.epm.eb.common.decompose.entity;

public enum DecomposeSchemeStatus {
    FINISHED,
    SAVE,
    START;
}
