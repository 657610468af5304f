/*
 * A serializable choice of members for one dimension, given by dimension number and view id. The
 * members come either as a list of ids or as a list of member pojos carrying number and scope.
 * Every field starts null and is set on its own, and both lists may be set at once, because this
 * class does not choose between them.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The members chosen for one dimension when integration runs: by pojo (number and range) or by id, in a view.
 */
public class DataIntegrationQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private Long viewId;
    /**
     * Both lists start null, so a reader has to check each one before use.
     */
    private List<Long> memberIds;
    private List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return dataIntegrationMemberPojoList;
    }

    public void setDataIntegrationMemberPojoList(List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList) {
        this.dataIntegrationMemberPojoList = dataIntegrationMemberPojoList;
    }
}
