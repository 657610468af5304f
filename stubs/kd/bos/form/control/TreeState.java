// Stand-in for the host platform's type kd.bos.form.control.TreeState.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The client state of a tree: focused node, checked nodes and expanded node ids. */
public class TreeState {

    private Map<String, Object> focusNode;
    private final List<Map<String, Object>> checkedNodes = new ArrayList<>();
    private final List<String> expandedNodes = new ArrayList<>();

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }

    /** Each checked node as a map with "id", "parentid" and "text". */
    public List<Map<String, Object>> getCheckedNodes() {
        return checkedNodes;
    }

    public List<String> getExpandedNodes() {
        return expandedNodes;
    }
}
