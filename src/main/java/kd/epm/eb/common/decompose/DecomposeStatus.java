package kd.epm.eb.common.decompose;

public enum DecomposeStatus {
    DONE,
    NOT_NEED_DECOMPOSE,
    START,
    WAIT;
}
