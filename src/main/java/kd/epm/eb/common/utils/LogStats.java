package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the steps of one run (with the time each was reached) and the control logs it made,
 * to be written to the log at the end.
 */
public class LogStats {

    private final String title;
    private final long start = System.currentTimeMillis();
    // Log threads (BgControlLogUtils.infoThread) add lines while the run reads them.
    private List<String> logs = new CopyOnWriteArrayList<>();
    private List<ControlLog> controllogs = new ArrayList<>();

    public LogStats(String title) {
        this.title = title;
    }

    /** Records a step with the milliseconds since the start. */
    public void add(String step) {
        getLogs().add(step + " (" + (System.currentTimeMillis() - start) + "ms)");
    }

    public void addInfo(String info) {
        add(info);
    }

    public List<String> getLogs() {
        // A list set to null is created again, so add always has a list to write to.
        if (logs == null) {
            logs = new CopyOnWriteArrayList<>();
        }
        return logs;
    }

    public void setLogs(List<String> logs) {
        // The given list is used as is, in place of the copy-on-write default.
        this.logs = logs;
    }

    public List<ControlLog> getControllogs() {
        if (controllogs == null) {
            controllogs = new ArrayList<>();
        }
        return controllogs;
    }

    public void setControllogs(List<ControlLog> controllogs) {
        this.controllogs = controllogs;
    }

    /** Whether the run's steps are worth writing: it recorded any. */
    public static boolean isNeedDetailLog(LogStats stats) {
        // Reads the field directly, so the check never creates a list.
        return stats != null && stats.logs != null && !stats.logs.isEmpty();
    }

    @Override
    public String toString() {
        // A null title gives the steps alone, one per line.
        StringBuilder sb = new StringBuilder(title == null ? "" : title);
        for (String log : getLogs()) {
            sb.append('\n').append(log);
        }
        return sb.toString();
    }
}
