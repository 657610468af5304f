/*
 * Walks the combinations like an odometer. positions holds one index per dimension, next advances
 * the last index and carries leftward, and hasNext looks for any index not yet at its last member.
 */
package kd.epm.eb.business.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks every combination of the members to check, one member per dimension in the order the
 * dimensions were added (the last dimension changes fastest). Without dimensions there is one,
 * empty, combination.
 */
public class CubeIterator {

    private final List<String> dimNumbers = new ArrayList<>(16);
    private final List<List<Member>> memberLists = new ArrayList<>(16);
    private int[] positions;
    private boolean started;
    private boolean exhausted;

    /**
     * Call only before the first next: positions is sized then, so a dimension added later is
     * never walked. A null list counts as empty.
     */
    public void addDimension(String dimNumber, List<Member> members) {
        dimNumbers.add(dimNumber);
        memberLists.add(members == null ? new ArrayList<Member>(0) : members);
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }

    public boolean hasNext() {
        if (exhausted) {
            return false;
        }
        // Before the first call, any empty list means there is no combination at all; with no
        // dimensions the loop finds none, so one empty combination is offered.
        if (!started) {
            for (List<Member> members : memberLists) {
                if (members.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] < memberLists.get(i).size() - 1) {
                return true;
            }
        }
        return false;
    }

    public Member[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (!started) {
            started = true;
            positions = new int[memberLists.size()];
            if (positions.length == 0) {
                exhausted = true;
            }
        } else {
            // With sizes [2, 3], positions [0, 2] carry: the last index wraps to 0 and the first
            // rises, giving [1, 0].
            for (int i = positions.length - 1; i >= 0; i--) {
                positions[i]++;
                if (positions[i] < memberLists.get(i).size()) {
                    break;
                }
                positions[i] = 0;
            }
        }
        Member[] current = new Member[positions.length];
        for (int i = 0; i < positions.length; i++) {
            current[i] = memberLists.get(i).get(positions[i]);
        }
        return current;
    }
}
