/*
 * Carries the filter for looking up schemes and tasks: the model, an optional business model, the
 * periods wanted and the all flag.
 */
package kd.epm.eb.common.adjust.budgetform;

import java.util.List;
public class SchemaTaskReq {
    /**
     * A Long, so it can be left null, while modelId is a primitive that reads 0 when unset.
     */
    private Long bizModelId;
    private long modelId;
    /**
     * Null until set, and the getter returns this same list.
     */
    private List<Long> periodIds;
    /**
     * Defaults to false.
     */
    private boolean all;

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

}
