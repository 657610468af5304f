package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * Where ledger data comes from: the ledger object (account table, period type...), the business field and the cost view of organisations.
 */
public class GlSysSetting extends SysSettingInfo {

    private Long glObj;
    private String bizField;
    private Long costView;
    private String refField;

    @Override
    public String findRefFieldVal() {
        return refField;
    }

    public Long getGlObj() {
        return glObj;
    }

    public void setGlObj(Long glObj) {
        this.glObj = glObj;
    }

    public String getBizField() {
        return bizField;
    }

    public void setBizField(String bizField) {
        this.bizField = bizField;
    }

    public Long getCostView() {
        return costView;
    }

    public void setCostView(Long costView) {
        this.costView = costView;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }
}
