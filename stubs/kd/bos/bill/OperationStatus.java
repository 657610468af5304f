// Stand-in for the host platform's type kd.bos.bill.OperationStatus.
package kd.bos.bill;

/** The state a bill form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
