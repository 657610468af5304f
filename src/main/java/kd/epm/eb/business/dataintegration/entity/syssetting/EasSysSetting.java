/*
 * Identifies a custom-system source by object id. It holds a single business field, a filterFields
 * array, a flag for using more than one business field, and the reference field that
 * findRefFieldVal returns. Every value is set through setters, with no checks between them.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * Where the data of a custom (external) system comes from: the source object, its business field(s) and the reference field.
 */
public class EasSysSetting extends SysSettingInfo {

    private Long obj;
    private String bizField;
    /**
     * The array is stored and returned as given, not copied, so a caller's later changes to it
     * show through.
     */
    private String[] filterFields;
    private boolean useMulBizField;
    private String refField;

    @Override
    public String findRefFieldVal() {
        return refField;
    }

    public Long getObj() {
        return obj;
    }

    public void setObj(Long obj) {
        this.obj = obj;
    }

    public String getBizField() {
        return bizField;
    }

    public void setBizField(String bizField) {
        this.bizField = bizField;
    }

    public String[] getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(String[] filterFields) {
        this.filterFields = filterFields;
    }

    public boolean isUseMulBizField() {
        return useMulBizField;
    }

    public void setUseMulBizField(boolean useMulBizField) {
        this.useMulBizField = useMulBizField;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }
}
