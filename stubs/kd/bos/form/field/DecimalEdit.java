// Stand-in for the host platform's type kd.bos.form.field.DecimalEdit.
package kd.bos.form.field;

/** Edits a field holding a decimal number. */
public class DecimalEdit extends FieldEdit {
}
