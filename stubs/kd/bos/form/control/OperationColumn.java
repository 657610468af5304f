// Stand-in for the host platform's type kd.bos.form.control.OperationColumn.
package kd.bos.form.control;

/** A grid column holding operation links instead of a field. */
public class OperationColumn extends Control {
}
