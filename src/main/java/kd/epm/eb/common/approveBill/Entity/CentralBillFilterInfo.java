package kd.epm.eb.common.approveBill.Entity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The central approval bills a check is limited to.
 */
public class CentralBillFilterInfo {
    /**
     * Starts as an empty ordered set, so getBillIds() is not null unless setBillIds(null) was
     * called.
     */
    private Set<Long> billIds = new LinkedHashSet<>();

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }
}
