/*
 * A serializable bean holding one loaded rule. Every collection starts empty, so RuleService can
 * add to it without null checks, and each setter replaces the whole collection. Identity depends
 * only on the id. status defaults to true, and RuleService overwrites it from the row.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * A business rule (t_eb_bizruleset): left = formula over right operands, each operand fixing some members (by its key in the formula), within the rule's left scope.
 */
public class RuleDto implements java.io.Serializable {

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    private Long bizCtrlRangeId;
    private Long dataSetId;
    private Long mainDimensionId;
    private String formulaString;
    /**
     * Stored as StringUtils.toNoEmptyString returned it for the column.
     */
    private String successors;
    private String offSuccessors;
    private LeafFeature leafFeature;
    private LeafFeature newLeafFeature;
    /**
     * Dimension number to member numbers. RuleService fills it from the use scope, then lets the
     * left operand replace the dimensions it shares.
     */
    private Map<String, Set<String>> leftMembers = new HashMap<>(8);
    /**
     * Operand key to that operand's dimension-to-members map.
     */
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>(8);
    /**
     * Set at load to a new map per operand, sharing the same member sets as rightMembers.
     */
    private Map<String, Map<String, Set<String>>> oriRightMembers = new HashMap<>(8);
    /**
     * One item per right operand, in the order the operand rows were read.
     */
    private List<RuleRightItemDto> ruleRightItemDto = new ArrayList<>(8);
    private List<RuleFunction> functions = new ArrayList<>(8);
    private List<String> functionTypes = new ArrayList<>(8);
    /**
     * Dimension number to view id, one per dimension across all operands, so a later operand
     * overwrites an earlier one.
     */
    private Map<String, Long> viewMap = new HashMap<>(8);
    /**
     * Operand key to its period offset; RuleService records 0 for every right operand.
     */
    private Map<String, Integer> offsetMap = new HashMap<>(8);
    /**
     * Key of the operand row flagged as left; it stays null if no row is flagged.
     */
    private String leftMemberKey;
    private boolean ifHasNotParam;
    private boolean skipSelf;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getOffSuccessors() {
        return offSuccessors;
    }

    public void setOffSuccessors(String offSuccessors) {
        this.offSuccessors = offSuccessors;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(Map<String, Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public Map<String, Map<String, Set<String>>> getOriRightMembers() {
        return oriRightMembers;
    }

    public void setOriRightMembers(Map<String, Map<String, Set<String>>> oriRightMembers) {
        this.oriRightMembers = oriRightMembers;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }

    public List<String> getFunctionTypes() {
        return functionTypes;
    }

    public void setFunctionTypes(List<String> functionTypes) {
        this.functionTypes = functionTypes;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    public String getLeftMemberKey() {
        return leftMemberKey;
    }

    public void setLeftMemberKey(String leftMemberKey) {
        this.leftMemberKey = leftMemberKey;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    /**
     * Defaults to enabled; RuleService sets it to true only for the status text "1".
     */
    private boolean status = true;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // With a null id, a rule equals only itself, and its hash code is 0.
        return o instanceof RuleDto && id != null && id.equals(((RuleDto) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Shows number, id and formula, and prints "null" for any that are missing.
        return number + "(" + id + "): " + formulaString;
    }

}
