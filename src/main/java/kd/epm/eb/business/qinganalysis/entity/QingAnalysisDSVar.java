/*
 * Serializable holder for one eb_qinganalysisdsvar row, filled by QingAnalysisDSVarService.toVar.
 * Within a data source, rows are told apart by dimNumber plus varNumber, which save joins with '!'
 * as its key.
 */
package kd.epm.eb.business.qinganalysis.entity;

import java.io.Serializable;

/**
 * A report variable used by a light-analysis data source and the value it is given (JSON, empty while unassigned).
 */
public class QingAnalysisDSVar implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long modelId;
    private long qingDsId;
    private String dimNumber;
    private String varNumber;
    /**
     * Empty while unassigned; otherwise JSON carrying a "number", or a bare member number, both
     * read by QingAnalysisDSVarModelService.
     */
    private String variableJson;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getQingDsId() {
        return qingDsId;
    }

    public void setQingDsId(long qingDsId) {
        this.qingDsId = qingDsId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getVarNumber() {
        return varNumber;
    }

    public void setVarNumber(String varNumber) {
        this.varNumber = varNumber;
    }

    public String getVariableJson() {
        return variableJson;
    }

    public void setVariableJson(String variableJson) {
        this.variableJson = variableJson;
    }
}
