// Stand-in for the host platform's type kd.bos.form.field.DateEdit.
package kd.bos.form.field;

/** Edits a field holding a date. */
public class DateEdit extends FieldEdit {
}
