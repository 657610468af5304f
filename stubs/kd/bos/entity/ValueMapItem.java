// Stand-in for the host platform's type kd.bos.entity.ValueMapItem.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One choice of a drop-down field: its value and caption. */
public class ValueMapItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value;
    private LocaleString name;


    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
