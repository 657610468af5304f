package kd.epm.eb.common.decompose.entity;

public enum TaskFirstFlag {
    FIRST_FLAG;
}
