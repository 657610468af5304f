/*
 * Plain serializable holder of a report scheme's columns, filled and read only through its getters
 * and setters; no method here checks or derives a value. Identity, audit and scope ids are
 * nullable Longs, while the commit-check flag is a primitive that reads false until set. The
 * organisation assignment list is held by reference, so the list passed in and the one handed out
 * are the same object.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A report scheme (eb_rptscheme): its identity, model, business range, organisation view, whether reports are checked on commit, and the organisations its templates are given to.
 */
public class TebScheme implements Serializable {

    /**
     * Java serialization compares this on reading, so changing it makes earlier serialized schemes
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String applyscope;
    private String status;
    private String description;
    /**
     * Nullable: an unset order reads null rather than zero, and unboxing it would throw.
     */
    private Integer seq;
    private Long modelId;
    private Long bizRangeId;
    private Long orgViewId;
    /**
     * Primitive, so a scheme built without setting it reports false from isCommitcheck.
     */
    private boolean commitcheck;
    private Long creatorId;
    private Date createTime;
    private Long modifierId;
    /**
     * Null until set; when a scheme with a list is serialized, each element must itself be
     * serializable or writing fails.
     */
    private List<TebTemplateAssignOrg> allocateRecords;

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

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public boolean isCommitcheck() {
        return commitcheck;
    }

    public void setCommitcheck(boolean commitcheck) {
        this.commitcheck = commitcheck;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public List<TebTemplateAssignOrg> getAllocateRecords() {
        return allocateRecords;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getAllocateRecords.
     */
    public void setAllocateRecords(List<TebTemplateAssignOrg> allocateRecords) {
        this.allocateRecords = allocateRecords;
    }
}
