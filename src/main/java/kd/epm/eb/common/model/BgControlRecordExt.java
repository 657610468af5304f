/*
 * A serializable holder of five values, each with a plain getter and setter: three Long ids for
 * the org, account and applier, any of which may be null, and two strings for the org and account
 * base data. Nothing is checked or derived. Because serialVersionUID is fixed at 1, serialized
 * instances are still read back as this class after compatible changes to it.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

/**
 * Extra values kept with a budget control record: the requesting org and account, the applier and
 * their base data.
 */
public class BgControlRecordExt implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reqOrgId;
    private Long reqaccountId;
    private Long applierId;
    private String orgBaseData;
    private String accountBaseData;

    public Long getReqOrgId() {
        return reqOrgId;
    }

    public void setReqOrgId(Long reqOrgId) {
        this.reqOrgId = reqOrgId;
    }

    public Long getReqaccountId() {
        return reqaccountId;
    }

    public void setReqaccountId(Long reqaccountId) {
        this.reqaccountId = reqaccountId;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public String getOrgBaseData() {
        return orgBaseData;
    }

    public void setOrgBaseData(String orgBaseData) {
        this.orgBaseData = orgBaseData;
    }

    public String getAccountBaseData() {
        return accountBaseData;
    }

    public void setAccountBaseData(String accountBaseData) {
        this.accountBaseData = accountBaseData;
    }
}
