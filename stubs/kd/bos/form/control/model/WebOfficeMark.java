// Stand-in for the host platform's type kd.bos.form.control.model.WebOfficeMark.
package kd.bos.form.control.model;

import java.io.Serializable;

/** A bookmark of an online Word document and the text put there. */
public class WebOfficeMark implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;


    public WebOfficeMark(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
