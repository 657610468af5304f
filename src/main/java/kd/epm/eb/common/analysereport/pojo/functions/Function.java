package kd.epm.eb.common.analysereport.pojo.functions;

/**
 * A function variable of an analysis report.
 */
public abstract class Function {
    /**
     * This is a primitive long, so an unset model id reads as 0, not null.
     */
    private long modelId;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}
