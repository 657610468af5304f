/*
 * Holds the settings of one examine as a mutable bean. These are its identity (id, number, name,
 * model), the formula text with its variables and member conditions, scopes, two template id
 * lists, a tolerance, an explanation and two enum settings. Every setter keeps the reference it
 * receives and every getter returns it, so collections shared with callers stay shared.
 */
package kd.epm.eb.common.examine.domain;

import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;

public class ExamineDto {
    /**
     * Boxed, so it can be null. id and modelId are primitives and read 0 until set.
     */
    private Long datasetId;
    /**
     * Declared as ArrayList rather than List, so the setter accepts only ArrayList instances;
     * applyTempIds has the same type.
     */
    private ArrayList<Long> disTempIds;
    private String formulaStr;
    /**
     * Maps string keys to sets of strings. It is null until set; no default empty map is created.
     */
    private Map<String,Set<String>> formulaVar;
    private long id;
    private String mainDimension;
    private long modelId;
    private String number;
    /**
     * removeConditions and varConditions have the same shape, a MemberCondition list per string
     * key. Only the field they are set on tells them apart.
     */
    private Map<String,List<MemberCondition>> removeConditions;
    /**
     * Same shape as formulaVar, and also null until set.
     */
    private Map<String,Set<String>> scopes;
    private Map<String,List<MemberCondition>> varConditions;
    private ArrayList<Long> applyTempIds;
    private List<ExamineFormulaExtend> examineFormulaExtends;
    private String explain;
    private String name;
    /**
     * BigDecimal keeps the scale it was given; null when never set.
     */
    private BigDecimal tolerance;
    /**
     * Both enum settings are null until set.
     */
    private ExamineBehaviorEnum examineBehaviorEnum;
    private ExamineCheckTypeEnum examineCheckTypeEnum;

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public ArrayList<Long> getDisTempIds() {
        return disTempIds;
    }

    public void setDisTempIds(ArrayList<Long> disTempIds) {
        this.disTempIds = disTempIds;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    /**
     * Returns the live map, so changes made through it alter this object.
     */
    public Map<String,Set<String>> getFormulaVar() {
        return formulaVar;
    }

    public void setFormulaVar(Map<String,Set<String>> formulaVar) {
        this.formulaVar = formulaVar;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(String mainDimension) {
        this.mainDimension = mainDimension;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String,List<MemberCondition>> getRemoveConditions() {
        return removeConditions;
    }

    public void setRemoveConditions(Map<String,List<MemberCondition>> removeConditions) {
        this.removeConditions = removeConditions;
    }

    public Map<String,Set<String>> getScopes() {
        return scopes;
    }

    public void setScopes(Map<String,Set<String>> scopes) {
        this.scopes = scopes;
    }

    public Map<String,List<MemberCondition>> getVarConditions() {
        return varConditions;
    }

    public void setVarConditions(Map<String,List<MemberCondition>> varConditions) {
        this.varConditions = varConditions;
    }

    public ArrayList<Long> getApplyTempIds() {
        return applyTempIds;
    }

    public void setApplyTempIds(ArrayList<Long> applyTempIds) {
        this.applyTempIds = applyTempIds;
    }

    public List<ExamineFormulaExtend> getExamineFormulaExtends() {
        return examineFormulaExtends;
    }

    public void setExamineFormulaExtends(List<ExamineFormulaExtend> examineFormulaExtends) {
        this.examineFormulaExtends = examineFormulaExtends;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getTolerance() {
        return tolerance;
    }

    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    public ExamineBehaviorEnum getExamineBehaviorEnum() {
        return examineBehaviorEnum;
    }

    public void setExamineBehaviorEnum(ExamineBehaviorEnum examineBehaviorEnum) {
        this.examineBehaviorEnum = examineBehaviorEnum;
    }

    public ExamineCheckTypeEnum getExamineCheckTypeEnum() {
        return examineCheckTypeEnum;
    }

    public void setExamineCheckTypeEnum(ExamineCheckTypeEnum examineCheckTypeEnum) {
        this.examineCheckTypeEnum = examineCheckTypeEnum;
    }
}
