// Stand-in for the host platform's type kd.bos.form.field.TextEdit.
package kd.bos.form.field;

/** Edits a field holding free text. */
public class TextEdit extends FieldEdit {
}
