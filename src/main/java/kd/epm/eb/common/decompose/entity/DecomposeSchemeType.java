package kd.epm.eb.common.decompose.entity;

public enum DecomposeSchemeType {
    ADJUST,
    TARGET;
}
