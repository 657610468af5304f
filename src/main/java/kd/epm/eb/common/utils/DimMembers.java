package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Every combination of members of some dimensions: each added list is a dimension number followed by
 * its members; next() gives one member per dimension, in the order the dimensions were added.
 */
public class DimMembers {

    private final List<String> dimensions = new ArrayList<>();
    private final List<List<String>> members = new ArrayList<>();
    private int[] position;
    private boolean started;

    /** Adds a dimension: its number first, then its members. */
    public void addMembers(List<String> dimAndMembers) {
        if (dimAndMembers == null || dimAndMembers.isEmpty()) {
            return;
        }
        dimensions.add(dimAndMembers.get(0));
        // Copies the members, so later changes to the caller's list do not move the positions.
        members.add(new ArrayList<>(dimAndMembers.subList(1, dimAndMembers.size())));
        // Restarts from the first combination, since the position array must have one slot per
        // dimension.
        reset();
    }

    public void clear() {
        dimensions.clear();
        members.clear();
        reset();
    }

    /** Starts the combinations again from the first. */
    public void reset() {
        position = new int[members.size()];
        started = false;
    }

    public boolean hasNext() {
        if (members.isEmpty()) {
            return false;
        }
        for (List<String> list : members) {
            // A dimension with no members means there is no combination at all.
            if (list.isEmpty()) {
                return false;
            }
        }
        if (!started) {
            return true;
        }
        // More combinations remain while any position is below its last index.
        for (int i = 0; i < position.length; i++) {
            if (position[i] < members.get(i).size() - 1) {
                return true;
            }
        }
        return false;
    }

    public String[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (started) {
            // Counts like an odometer: the last dimension moves fastest, and a position at its end
            // goes back to 0 and carries left. Example: 2 and 3 members give 6 combinations.
            for (int i = position.length - 1; i >= 0; i--) {
                if (position[i] < members.get(i).size() - 1) {
                    position[i]++;
                    break;
                }
                position[i] = 0;
            }
        }
        started = true;
        String[] combo = new String[position.length];
        for (int i = 0; i < position.length; i++) {
            combo[i] = members.get(i).get(position[i]);
        }
        return combo;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimensions.size(); i++) {
            sb.append(dimensions.get(i)).append('=').append(members.get(i)).append(';');
        }
        return sb.toString();
    }
}
