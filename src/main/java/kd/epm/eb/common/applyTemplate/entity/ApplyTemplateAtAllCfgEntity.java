/*
 * Holds three audit-trail member numbers, for adjusting, ratio and share, as plain strings with no
 * checks. Each stays null until set.
 */
package kd.epm.eb.common.applyTemplate.entity;

public class ApplyTemplateAtAllCfgEntity {
    private String adjustMembNum;
    private String ratioMembNum;
    private String shareMembNum;

    public String getAdjustMembNum() {
        return adjustMembNum;
    }

    public void setAdjustMembNum(String adjustMembNum) {
        this.adjustMembNum = adjustMembNum;
    }

    public String getRatioMembNum() {
        return ratioMembNum;
    }

    public void setRatioMembNum(String ratioMembNum) {
        this.ratioMembNum = ratioMembNum;
    }

    public String getShareMembNum() {
        return shareMembNum;
    }

    public void setShareMembNum(String shareMembNum) {
        this.shareMembNum = shareMembNum;
    }

}
