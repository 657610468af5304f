/*
 * Describes one right-hand operand of a rule as a serializable bean that is filled through
 * setters. Evaluator.rangeOf looks it up by memberKey. When the matching operand's dataSetId is
 * neither null nor 0, rangeOf reads that dataset in place of the evaluator's or the rule's.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One operand on the right of a rule: its key in the formula, the dataset it reads, the members it fixes and a period offset.
 */
public class RuleRightItemDto implements java.io.Serializable {

    private String memberKey;
    /**
     * Null or 0 means the operand has no dataset of its own, and Evaluator falls back to its own
     * dataset or the rule's.
     */
    private Long dataSetId;
    /**
     * Keyed by dimension, each value a set of members; it starts empty rather than null.
     */
    private Map<String, Set<String>> refMemberMap = new HashMap<>(8);
    /**
     * Boxed, so "no offset" (null) is distinct from an offset of 0, while periodshift below is a
     * plain boolean that defaults to false.
     */
    private Integer periodOffset;
    private boolean periodshift;
    /**
     * Both lists start empty; their setters can replace them with null.
     */
    private List<String> skipDimList = new ArrayList<>(8);
    private List<String> functionRefDimList = new ArrayList<>(8);

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }

    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public boolean isPeriodshift() {
        return periodshift;
    }

    public void setPeriodshift(boolean periodshift) {
        this.periodshift = periodshift;
    }

    public List<String> getSkipDimList() {
        return skipDimList;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }

    public List<String> getFunctionRefDimList() {
        return functionRefDimList;
    }

    public void setFunctionRefDimList(List<String> functionRefDimList) {
        this.functionRefDimList = functionRefDimList;
    }

}
