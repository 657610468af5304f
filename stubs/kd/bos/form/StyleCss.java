// Stand-in for the host platform's type kd.bos.form.StyleCss.
package kd.bos.form;

import java.io.Serializable;

/** Size and margins of a form shown in a window. */
public class StyleCss implements Serializable {
    private static final long serialVersionUID = 1L;

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
