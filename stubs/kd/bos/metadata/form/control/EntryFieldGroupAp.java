// Stand-in for the host platform's type kd.bos.metadata.form.control.EntryFieldGroupAp.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

/** The design of a group of entry grid columns under one header. */
public class EntryFieldGroupAp extends ContainerAp<Object> {

    private boolean freeze;

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    /** A grid column group: dataIndex is the group key, children its columns. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("dataIndex", getKey());
        m.put("header", getName() == null ? null : getName().getLocaleValue());
        m.put("children", m.remove("items"));
        return m;
    }
}
