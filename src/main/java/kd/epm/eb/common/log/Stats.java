package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing statistics of a run: named steps, each timed from its start to the next step's, with notes, and free
 * messages.
 */
public class Stats {
    private final String name;
    /**
     * Total time runs from construction to each toString call.
     */
    private final long start = System.currentTimeMillis();
    private final List<StatItem> items = new ArrayList<>(8);
    private final StringBuilder messages = new StringBuilder();

    /** One step of the run. */
    public static class StatItem {
        private final String name;
        /**
         * A step is timed from its creation in createLinearStatItem.
         */
        private final long start = System.currentTimeMillis();
        private final StringBuilder notes = new StringBuilder();

        StatItem(String name) {
            this.name = name;
        }

        /** Adds a note to the step. */
        public StatItem append(Object note) {
            // Notes are joined with "; ".
            if (notes.length() > 0) {
                notes.append("; ");
            }
            notes.append(note);
            return this;
        }
    }

    public Stats(String name) {
        this.name = name;
    }

    /** Starts a step; the previous step ends here. */
    public StatItem createLinearStatItem(String itemName) {
        StatItem item = new StatItem(itemName);
        items.add(item);
        return item;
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
        // A null prefix is treated as empty.
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix).append(name).append(" total=").append(now - start).append("ms");
        for (int i = 0; i < items.size(); i++) {
            StatItem item = items.get(i);
            // A step lasts until the next step starts, and the last step runs until now. With
            // Stats and steps started at 0, 40 and 100 ms and printed at 130, the steps read 40,
            // 60 and 30 ms. A second call prints a longer last step.
            long end = i + 1 < items.size() ? items.get(i + 1).start : now;
            sb.append(", ").append(item.name).append('=').append(end - item.start).append("ms");
            if (item.notes.length() > 0) {
                sb.append('(').append(item.notes).append(')');
            }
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
