package kd.epm.eb.common.decompose;

public enum TaskStatus {
    DONE,
    START,
    WAIT;
}
