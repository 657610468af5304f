// Stand-in for the host platform's type kd.bos.metadata.form.control.EntryFieldAp.
package kd.bos.metadata.form.control;

import java.util.Map;

/** The design of a column of an entry grid: summary, display format and whether it is frozen. */
public class EntryFieldAp extends FieldAp {

    private int summary;
    private String displayFormatString;
    private boolean freeze;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    /** A grid column: dataIndex is the field key, header its name. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("dataIndex", getKey());
        m.put("header", getName() == null ? null : getName().getLocaleValue());
        m.put("summary", summary);
        if (displayFormatString != null) {
            m.put("displayFormatString", displayFormatString);
        }
        return m;
    }
}
