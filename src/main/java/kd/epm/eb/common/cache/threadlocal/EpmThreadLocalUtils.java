package kd.epm.eb.common.cache.threadlocal;

public class EpmThreadLocalUtils {
}
