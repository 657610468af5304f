package kd.epm.eb.common.utils.threadpool;

public class EBThreadPoolExecutor {
}
