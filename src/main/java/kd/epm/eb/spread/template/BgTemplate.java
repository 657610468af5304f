/*
 * Holds a template's base information as a mutable bean with plain accessors.
 * TemplateHelper.parseTemplateModel fills identity, model, dataset, template type and data unit
 * from a template row. OlapQuerySync.getUnitSettings reads the data unit to pick a divisor. Switch
 * fields are strings rather than booleans, and the relation list starts empty.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.List;

/**
 * A template's base information: identity, model, dataset and business model, data unit, variable base and switches ("1"/"0").
 */
public class BgTemplate implements java.io.Serializable {

    private Long id;
    private String name;
    private String number;
    /**
     * Kept as text. "1" to "4" map to divisors 1000 to 100000000 in the unit settings, and any
     * other text maps to 1.
     */
    private String dataunit;
    private Long modelID;
    private Long catalog;
    private Long bizModel;
    private Long datasetID;
    private String varBase;
    /**
     * These switches are strings, null until set. Compare them as text, never as booleans.
     */
    private String isReadOnly;
    private String isDimRelation;
    private String floatcalculate;
    /**
     * Starts empty rather than null, and the setter replaces the list as a whole.
     */
    private List<Long> dimRelations = new ArrayList<>(8);
    /**
     * A primitive, so it reads 0 until set.
     */
    private int templatetype;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDataunit() {
        return dataunit;
    }

    public void setDataunit(String dataunit) {
        this.dataunit = dataunit;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getCatalog() {
        return catalog;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDatasetID(Long datasetID) {
        this.datasetID = datasetID;
    }

    public String getVarBase() {
        return varBase;
    }

    public void setVarBase(String varBase) {
        this.varBase = varBase;
    }

    public String getIsReadOnly() {
        return isReadOnly;
    }

    public void setIsReadOnly(String isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public String getIsDimRelation() {
        return isDimRelation;
    }

    public void setIsDimRelation(String isDimRelation) {
        this.isDimRelation = isDimRelation;
    }

    public String getFloatcalculate() {
        return floatcalculate;
    }

    public void setFloatcalculate(String floatcalculate) {
        this.floatcalculate = floatcalculate;
    }

    public List<Long> getDimRelations() {
        return dimRelations;
    }

    public void setDimRelations(List<Long> dimRelations) {
        this.dimRelations = dimRelations;
    }

    public int getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(int templatetype) {
        this.templatetype = templatetype;
    }

}
