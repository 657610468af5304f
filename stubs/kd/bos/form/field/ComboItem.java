// Stand-in for the host platform's type kd.bos.form.field.ComboItem.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One choice of a drop-down: its caption and value. */
public class ComboItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private LocaleString caption;
    private String value;


    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
