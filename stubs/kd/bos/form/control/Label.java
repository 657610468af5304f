// Stand-in for the host platform's type kd.bos.form.control.Label.
package kd.bos.form.control;

/** A text label. */
public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
