// Stand-in for the host platform's type kd.bos.form.field.DecimalEdit.
package kd.bos.form.field;

/** Edits a field holding a decimal number; summary 1 shows the column's total. */
public class DecimalEdit extends FieldEdit {

    private int summary;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
