// Stand-in for the host platform's type kd.bos.form.field.FieldEdit.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** A control editing one field, possibly a field of an entry's rows. */
public class FieldEdit extends Control {

    private String fieldKey;
    private String entryKey;
    private boolean flatField;
    private boolean sensitiveInfo;
    private boolean mustInput;

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : getKey();
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public boolean isFlatField() {
        return flatField;
    }

    public void setFlatField(boolean flatField) {
        this.flatField = flatField;
    }

    public boolean isSensitiveInfo() {
        return sensitiveInfo;
    }

    public void setSensitiveInfo(boolean sensitiveInfo) {
        this.sensitiveInfo = sensitiveInfo;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
