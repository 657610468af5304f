package kd.epm.eb.olap.impl.bizrule.entity;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * A rule as a node of an execution graph, with the calculation it runs; nodes are equal by rule id.
 */
public class RuleNodeBo {

    /**
     * Only this id counts for equality and hashing; ruleDto and calcRequest do not.
     */
    private final String ruleId;

    private final RuleDto ruleDto;

    private final AlgoCalcRequest calcRequest;

    public RuleNodeBo(String ruleId, RuleDto ruleDto, AlgoCalcRequest calcRequest) {
        this.ruleId = ruleId;
        this.ruleDto = ruleDto;
        this.calcRequest = calcRequest;
    }

    public String getRuleId() {
        return ruleId;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public AlgoCalcRequest getCalcRequest() {
        return calcRequest;
    }

    @Override
    public boolean equals(Object o) {
        // Nodes for the same rule id but with different requests are equal, so a set or map keeps
        // just one of them.
        return o instanceof RuleNodeBo && ruleId != null && ruleId.equals(((RuleNodeBo) o).ruleId);
    }

    @Override
    public int hashCode() {
        return ruleId == null ? 0 : ruleId.hashCode();
    }

    @Override
    public String toString() {
        // The bare id, so printed graphs list rule ids.
        return ruleId;
    }

}
