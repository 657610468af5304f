// Stand-in for the host platform's type kd.bos.metadata.form.control.FieldAp.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** The design of a field's control: the field, colours, tooltip and edit behaviour. */
public class FieldAp extends ControlAp<FieldEdit> {

    private Field<?> field;
    private String fieldBackColor;
    private boolean quickAddNew = true;
    private boolean fireUpdEvt;
    private boolean hyperlink;
    private Tips ctlTips;
    private String labelDirection;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public String getFieldBackColor() {
        return fieldBackColor;
    }

    public void setFieldBackColor(String fieldBackColor) {
        this.fieldBackColor = fieldBackColor;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public String getLabelDirection() {
        return labelDirection;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    /**
     * Of this class's own settings only the field's type and mustInput, hyperlink, fieldBackColor
     * and the tips text reach the map; quickAddNew, fireUpdEvt and labelDirection are left out.
     */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (field != null) {
            m.put("type", field.getType());
            m.put("mustInput", field.isMustInput());
        }
        m.put("hyperlink", hyperlink);
        if (fieldBackColor != null) {
            m.put("fieldBackColor", fieldBackColor);
        }
        if (ctlTips != null && ctlTips.getContent() != null) {
            m.put("tips", ctlTips.getContent().getLocaleValue());
        }
        return m;
    }
}
