package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing statistics of a run: named steps, each timed from its start to the next step's, and free messages.
 */
public class Stats {
    private final String name;
    private final long start = System.currentTimeMillis();
    private final List<String> itemNames = new ArrayList<>(8);
    private final List<Long> itemStarts = new ArrayList<>(8);
    private final StringBuilder messages = new StringBuilder();

    public Stats(String name) {
        this.name = name;
    }

    /** Starts a step; the previous step ends here. */
    public void createLinearStatItem(String itemName) {
        itemNames.add(itemName);
        itemStarts.add(System.currentTimeMillis());
    }

    public void appendMessage(String message) {
        if (messages.length() > 0) {
            messages.append("; ");
        }
        messages.append(message);
    }

    /** The statistics as one line, after the given prefix. */
    public String toString(String prefix) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix).append(name).append(" total=").append(now - start).append("ms");
        for (int i = 0; i < itemNames.size(); i++) {
            long end = i + 1 < itemStarts.size() ? itemStarts.get(i + 1) : now;
            sb.append(", ").append(itemNames.get(i)).append('=').append(end - itemStarts.get(i)).append("ms");
        }
        if (messages.length() > 0) {
            sb.append(", messages: ").append(messages);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }
}
