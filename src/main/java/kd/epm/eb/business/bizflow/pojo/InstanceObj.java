/*
 * Plain mutable bean with no logic. It holds the fields shared by instance-type objects: an id, an
 * InstanceStatus, and start and update times with their user fields. Every field is a reference
 * type and stays null until set, so callers must check for null before unboxing startUser,
 * updateUser or id.
 */
package kd.epm.eb.business.bizflow.pojo;

import java.util.Date;

/**
 * 流程实例与节点实例的公共部分：id、状态、开始时间与发起人、最后更新时间与更新人。
 */
public class InstanceObj {

    private Long id;

    /**
     * Null until set; nothing here gives it a default.
     */
    private InstanceStatus status;

    private Date beginTime;

    private Long startUser;

    private Date updateTime;

    private Long updateUser;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    public void setStatus(InstanceStatus status) {
        this.status = status;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Long getStartUser() {
        return startUser;
    }

    public void setStartUser(Long startUser) {
        this.startUser = startUser;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Long getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(Long updateUser) {
        this.updateUser = updateUser;
    }
}
