// Stand-in for the host platform's type kd.bos.form.field.IntegerEdit.
package kd.bos.form.field;

/** Edits a field holding a whole number. */
public class IntegerEdit extends FieldEdit {
}
