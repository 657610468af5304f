/*
 * Pairs an audit-trail member number with its use code. ApplyTemplateColCfgEntity fills it from
 * entry rows.
 */
package kd.epm.eb.common.applyTemplate.entity;

public class ApplyTemplateAtCfgEntity {
    private String auditTrailMemNum;
    /**
     * Raw code as stored, such as "1"; it is never checked against AuditTrailUseEnum.
     */
    private String auditTrailUse;

    public String getAuditTrailMemNum() {
        return auditTrailMemNum;
    }

    public void setAuditTrailMemNum(String auditTrailMemNum) {
        this.auditTrailMemNum = auditTrailMemNum;
    }

    public String getAuditTrailUse() {
        return auditTrailUse;
    }

    public void setAuditTrailUse(String auditTrailUse) {
        this.auditTrailUse = auditTrailUse;
    }

}
