/*
 * Identifies the budget side by dimension, view and dataset ids, plus the reference field that
 * findRefFieldVal returns. Like the other settings, it carries no logic of its own.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * The budget model side of a member map: its dimension, view and (for accounts) dataset.
 */
public class EbSysSetting extends SysSettingInfo {

    private Long dim;
    private Long view;
    private Long dataset;
    private String refField;

    /**
     * Returns refField unchanged, or null when not set.
     */
    @Override
    public String findRefFieldVal() {
        return refField;
    }

    public Long getDim() {
        return dim;
    }

    public void setDim(Long dim) {
        this.dim = dim;
    }

    public Long getView() {
        return view;
    }

    public void setView(Long view) {
        this.view = view;
    }

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }
}
