/*
 * Carries one request to run a rule chain as a mutable serializable bean, holding the template it
 * starts from, the model and dataset ids, the changed cells and two string tags. Setters store
 * what they are given with no checks, and the list is kept by reference, so the caller that builds
 * the request shares its cell list with it.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;

/**
 * A request to run the rule chain behind changed cells of a dataset.
 */
public class RuleExecutionRequest implements java.io.Serializable {

    /**
     * Holds a model id of its own; nothing here keeps it in step with the modelId field below.
     */
    private RuleTemplateInfo ruleTemplateInfo;
    private Long modelId;
    private Long datasetId;
    /**
     * Starts as an empty list, so a new request can take cells through getCells; setCells replaces
     * the list and can also set it to null.
     */
    private List<BGCell> cells = new ArrayList<>(8);
    private String exeType;
    private String retrySrcTraceid;

    public RuleTemplateInfo getRuleTemplateInfo() {
        return ruleTemplateInfo;
    }

    public void setRuleTemplateInfo(RuleTemplateInfo ruleTemplateInfo) {
        this.ruleTemplateInfo = ruleTemplateInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<BGCell> getCells() {
        return cells;
    }

    public void setCells(List<BGCell> cells) {
        this.cells = cells;
    }

    public String getExeType() {
        return exeType;
    }

    public void setExeType(String exeType) {
        this.exeType = exeType;
    }

    public String getRetrySrcTraceid() {
        return retrySrcTraceid;
    }

    public void setRetrySrcTraceid(String retrySrcTraceid) {
        this.retrySrcTraceid = retrySrcTraceid;
    }

}
