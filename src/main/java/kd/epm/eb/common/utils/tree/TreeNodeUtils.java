package kd.epm.eb.common.utils.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths in trees kept as node id to parent id.
 */
public final class TreeNodeUtils {

    private TreeNodeUtils() {
    }

    /** The ancestors of the node, nearest first. */
    public static List<String> getParentIds(String nodeId, Map<String, String> parentMap) {
        List<String> ids = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String p = parentMap.get(nodeId);
        // The seen set ends the walk on a cycle. A node with no parent ends it too.
        while (p != null && seen.add(p)) {
            ids.add(p);
            p = parentMap.get(p);
        }
        return ids;
    }
}
