/*
 * Carries the model, dimension and member ids of a change, plus user, trace and view ids. It is a
 * mutable bean with a no-argument constructor and a five-argument one.
 */
package kd.epm.eb.common.eventbus.event;

import java.util.Set;
import java.util.List;

public class FactoryChangeEvent {
    private Long dimensionId;
    private Set<Long> memberIds;
    /**
     * A primitive long, so it reads 0 when unset, while the other ids stay null.
     */
    private long modelId;
    private String traceId;
    private Long viewId;
    private Long userId;

    public FactoryChangeEvent() {
    }

    /**
     * modelId is unboxed into a primitive, so passing null throws NullPointerException. viewId is
     * not set here and stays null until setViewId.
     */
    public FactoryChangeEvent(Long modelId, Long dimensionId, Set<Long> memberIds, Long userId, String traceId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        // Keeps the caller's set itself, so later changes to that set show in the event.
        this.memberIds = memberIds;
        this.userId = userId;
        this.traceId = traceId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

}
