/*
 * Holds the inputs of one general-ledger balance query as a mutable, serializable bean: the filter
 * ids, the accounts with their allowed assistant groups, and the fields to select and group by.
 * The collections are created once and handed out live, so callers fill them through the add and
 * set methods or through the returned references. GlServiceHelper.getBalance reads every field,
 * and an empty org array or an empty account map makes it return no rows.
 */
package kd.epm.eb.ebBusiness.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query of general-ledger balances: organisations, account table, book type, currency, period,
 * the accounts (each with the assistant groups it is limited to, or none), the fields wanted and
 * the fields to group by.
 */
public class BalanceQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Never null, because both setters turn null into an empty array.
     */
    private long[] orgIds = new long[0];

    private Long accountTableId;

    private Long bookTypeId;

    private Long currencyId;

    private Long periodId;

    /**
     * When set, getBalance leaves out balances flagged ispl.
     */
    private boolean substractPL;

    /**
     * Keeps insertion order; calling setAccountAssgrp for an account already present replaces its
     * list.
     */
    private final Map<Long, List<Map<String, Long>>> accountAssgrp = new LinkedHashMap<>(16);

    private final List<String> selectors = new ArrayList<>(8);

    private final List<String> groupBys = new ArrayList<>(4);

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds == null ? new long[0] : orgIds;
    }

    /**
     * Unboxes each id into the array, so the collection must hold no null element or unboxing
     * throws NullPointerException.
     */
    public void setOrgIds(java.util.Collection<Long> orgIds) {
        long[] ids = new long[orgIds == null ? 0 : orgIds.size()];
        int i = 0;
        if (orgIds != null) {
            for (Long id : orgIds) {
                ids[i++] = id;
            }
        }
        this.orgIds = ids;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isSubstractPL() {
        return substractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    /**
     * The accounts queried, each with its assistant-group combinations (null: any).
     */
    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    public void setAccountAssgrp(Long accountId, List<Map<String, Long>> assgrps) {
        accountAssgrp.put(accountId, assgrps);
    }

    public List<String> getSelectors() {
        return selectors;
    }

    public void addSelector(String field) {
        // Ignores null and keeps the first position of a repeated field, so adding a, b, a leaves
        // [a, b].
        if (field != null && !selectors.contains(field)) {
            selectors.add(field);
        }
    }

    public List<String> getGroupBys() {
        return groupBys;
    }

    public void addGroupBy(String field) {
        if (field != null && !groupBys.contains(field)) {
            groupBys.add(field);
        }
    }

    @Override
    public String toString() {
        // Shows how many orgs and accounts there are, not their ids.
        return "BalanceQueryParam{period=" + periodId + ", orgs=" + orgIds.length + ", accounts=" + accountAssgrp.size()
                + ", selectors=" + selectors + ", groupBy=" + groupBys + "}";
    }
}
