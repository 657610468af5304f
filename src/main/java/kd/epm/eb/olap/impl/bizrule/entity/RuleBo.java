/*
 * Wraps one RuleDto with the scopes worked out for a single run, while most getters read straight
 * through to the rule. The constructor works out the right operands' page members once. The other
 * scope maps start empty and are filled through their getters. Equality and hashing follow the
 * wrapped rule, so two RuleBo for the same rule id are equal whatever their scopes.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.algo.olap.LeafFeature;

/**
 * A rule as the execution works with it: the rule and the scopes worked out for this run.
 */
public class RuleBo {

    private final RuleDto ruleDto;

    private final Map<String, Map<String, Set<String>>> rightDataScope = new HashMap<>(8);

    private final Map<String, Set<String>> ruleExecutionScope = new LinkedHashMap<>(8);

    private final Map<String, Set<String>> rightPageMembers = new LinkedHashMap<>(8);

    /**
     * Collects, per dimension, the union over all operands of the member sets that differ from the
     * left set, or that have no left set at all. Example: left Account {A1}, with operands Account
     * {A2} and Account {A1}, Entity {E1}, gives Account {A2}, Entity {E1}. It is computed once, so
     * later edits to the rule's operands are not reflected.
     */
    public RuleBo(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
        if (ruleDto.getRightMembers() != null) {
            for (Map<String, Set<String>> right : ruleDto.getRightMembers().values()) {
                for (Map.Entry<String, Set<String>> e : right.entrySet()) {
                    Set<String> left = ruleDto.getLeftMembers() == null ? null : ruleDto.getLeftMembers().get(e.getKey());
                    if (left == null || !left.equals(e.getValue())) {
                        rightPageMembers.computeIfAbsent(e.getKey(), k -> new java.util.HashSet<>(8)).addAll(e.getValue());
                    }
                }
            }
        }
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Long getId() {
        return ruleDto.getId();
    }

    public String getNumber() {
        return ruleDto.getNumber();
    }

    public Long getBizCtrlRangeId() {
        return ruleDto.getBizCtrlRangeId();
    }

    public Long getDataSetId() {
        return ruleDto.getDataSetId();
    }

    public String getFormulaString() {
        return ruleDto.getFormulaString();
    }

    public LeafFeature getLeafFeature() {
        return ruleDto.getLeafFeature();
    }

    public Map<String, Set<String>> getLeftMembers() {
        return ruleDto.getLeftMembers();
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return ruleDto.getRightMembers();
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleDto.getRuleRightItemDto();
    }

    public String getOffSuccessors() {
        return ruleDto.getOffSuccessors();
    }

    public Map<String, Integer> getOffsetMap() {
        return ruleDto.getOffsetMap();
    }

    /**
     * Per right operand key, the members it reads in this run.
     */
    public Map<String, Map<String, Set<String>>> getRightDataScope() {
        return rightDataScope;
    }

    /**
     * The members the rule writes in this run.
     */
    public Map<String, Set<String>> getRuleExecutionScope() {
        return ruleExecutionScope;
    }

    /**
     * The members the right operands fix that differ from the left side.
     */
    public Map<String, Set<String>> getRightPageMembers() {
        return rightPageMembers;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the wrapped rules, which RuleDto compares by id.
        return o instanceof RuleBo && ruleDto.equals(((RuleBo) o).ruleDto);
    }

    @Override
    public int hashCode() {
        return ruleDto.hashCode();
    }

    @Override
    public String toString() {
        return ruleDto.toString();
    }

}
