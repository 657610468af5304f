/*
 * Identifies a consolidation source by the ids of its model, dimension and view. It also keeps the
 * reference field name that findRefFieldVal returns. All values come in through setters; there is
 * no logic beyond that.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * Where consolidation data comes from: its model, dimension and view.
 */
public class BcmSysSetting extends SysSettingInfo {

    private Long model;
    private Long dim;
    private Long view;
    private String refField;

    /**
     * Returns the stored field unchanged, or null when none was set.
     */
    @Override
    public String findRefFieldVal() {
        return refField;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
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

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }
}
