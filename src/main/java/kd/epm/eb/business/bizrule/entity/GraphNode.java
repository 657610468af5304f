/*
 * Represents one node of a rule dependency graph. It stores the node id and two ordered sets of
 * successor ids: plain successors and offset successors. Equality and hashing use only the id, so
 * nodes with the same id collapse into one entry in sets and maps.
 */
package kd.epm.eb.business.bizrule.entity;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 业务规则依赖图中的一个节点：规则 id、编码、名称，后继规则 id 与期间偏移的后继规则 id。
 * 图中节点按规则 id 区分：相同 id 的节点相等。
 */
public class GraphNode {

    private final Long nodeId;

    private String nodeNumber;

    private String nodeName;

    /**
     * LinkedHashSet drops duplicate ids and keeps the order in which edges were added.
     */
    private final Set<Long> successors = new LinkedHashSet<>(8);

    private final Set<Long> offsetSuccessors = new LinkedHashSet<>(8);

    public GraphNode(Long nodeId) {
        this.nodeId = nodeId;
    }

    public GraphNode(Long nodeId, String nodeNumber) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
    }

    public GraphNode(Long nodeId, String nodeNumber, String nodeName) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
        this.nodeName = nodeName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Returns the live set; changes made through it update this node directly.
     */
    public Set<Long> getSuccessors() {
        return successors;
    }

    public Set<Long> getOffsetSuccessors() {
        return offsetSuccessors;
    }

    /**
     * A null id is ignored, so the set never contains null.
     */
    public void addSuccessor(Long ruleId) {
        if (ruleId != null) {
            successors.add(ruleId);
        }
    }

    public void addOffsetSuccessor(Long ruleId) {
        if (ruleId != null) {
            offsetSuccessors.add(ruleId);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GraphNode)) {
            return false;
        }
        // Number and name play no part; two nodes whose ids are both null are also equal.
        return Objects.equals(nodeId, ((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        // Built from the same id as equals, so equal nodes share a hash code.
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        // Shows the number when one is set, and otherwise the id, for example "42".
        return nodeNumber == null ? String.valueOf(nodeId) : nodeNumber;
    }
}
