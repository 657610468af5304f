// Stand-in for the host platform's type kd.bos.form.field.DateTimeEdit.
package kd.bos.form.field;

/** Edits a field holding a date and time. */
public class DateTimeEdit extends FieldEdit {
}
