/*
 * Carries the business model id and the model id that an export of variables works with; both stay
 * null until they are set.
 */
package kd.epm.eb.common.analysereport.pojo;

public class VarExportContext {
    private Long bizModelId;
    private Long modelId;

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

}
