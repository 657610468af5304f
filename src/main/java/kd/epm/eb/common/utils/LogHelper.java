package kd.epm.eb.common.utils;

import kd.bos.logging.Log;

/**
 * Writes the steps of one named run to a log, each with the milliseconds since the run began.
 */
public class LogHelper {

    private final String name;
    private final Log log;
    /**
     * Elapsed times count from construction, so use one instance per run.
     */
    private final long start = System.currentTimeMillis();

    public LogHelper(String name, Log log) {
        this.name = name;
        this.log = log;
    }

    public void addInfoLog(String message) {
        log.info(name + ": " + message + " (" + (System.currentTimeMillis() - start) + "ms)");
    }
}
