package kd.epm.eb.common.utils.lock;

public class LockHandler {
}
