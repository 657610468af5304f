// Stand-in for the host platform's type kd.bos.base.BaseShowParameter.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a base-data form on one record. */
public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
