/*
 * Times a run for the log of one class. begin stores the title and a System.nanoTime start, and
 * end logs the elapsed milliseconds, so begin must run first on the same instance. getInstance
 * builds a new object on each call, so separate timings never share a start.
 */
package kd.epm.eb.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A log of one class that times a run from begin to end.
 */
public class LogUtils {

    private final Log log;
    private long start;
    private String title = "";

    private LogUtils(Class<?> clazz) {
        this.log = LogFactory.getLog(clazz);
    }

    public static LogUtils getInstance(Class<?> clazz) {
        return new LogUtils(clazz);
    }

    /** Milliseconds between two System.nanoTime() readings. */
    public static long use(long start, long end) {
        // Integer division drops the remainder, so 2,500,000 ns gives 2 ms.
        return (end - start) / 1000000L;
    }

    public void begin(String title, String message) {
        this.title = title == null ? "" : title;
        this.start = System.nanoTime();
        log.info(this.title + message);
    }

    public void end(String message) {
        log.info(title + message + "; use = " + use(start, System.nanoTime()) + "ms.");
    }

    public void error(String title, String message, Throwable e) {
        // Uses the title passed in, not the one stored by begin.
        log.error(title + message, e);
    }
}
