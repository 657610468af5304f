/*
 * Mutable holder of one named, numbered relation within a model and org view, with its list of
 * TaskTransRelationDetail rows; a TaskFlowLine can carry one. The id and model id are primitives
 * that default to 0. orgViewId is a boxed Long that stays null until set, and detailList is null,
 * not empty, until it is assigned.
 */
package kd.epm.eb.common.taskflow;

import java.util.List;

public class TaskTransRelation {
    private List<TaskTransRelationDetail> detailList;
    private long id;
    private long modelId;
    private String name;
    private String number;
    private Long orgViewId;

    public List<TaskTransRelationDetail> getDetailList() {
        return detailList;
    }

    /**
     * The given list is stored as it is, not copied, so later changes made by the caller show
     * through here.
     */
    public void setDetailList(List<TaskTransRelationDetail> detailList) {
        this.detailList = detailList;
    }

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

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

}
