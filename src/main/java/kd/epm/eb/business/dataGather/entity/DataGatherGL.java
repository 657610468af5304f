/*
 * Serializable bean describing the general-ledger side of a collect scheme; it has no logic. Ids
 * are boxed Longs and the collections and maps are stored by reference as given, so callers share
 * them with whoever set them.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The general-ledger source of a collect scheme: account table, book type, currency, organisations, periods and the assistant groups per account.
 */
public class DataGatherGL implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long accountTableID;
    private Long bookType;
    private Long currencyID;
    /**
     * Organisations as ledger members, each possibly carrying its parents for range matching.
     */
    private Collection<DataGatherGLMember> glOrgs;
    private Collection<Long> periodIds;
    /**
     * Keyed by account id; each list element is a map from a string key to a Long id.
     */
    private Map<Long, List<Map<String, Long>>> accountAssgrp;
    /**
     * Keyed by a Long id with a string value; the map is passed through as set.
     */
    private Map<Long, String> ebGLYearPeriodMap;

    public Long getAccountTableID() {
        return accountTableID;
    }

    public void setAccountTableID(Long accountTableID) {
        this.accountTableID = accountTableID;
    }

    public Long getBookType() {
        return bookType;
    }

    public void setBookType(Long bookType) {
        this.bookType = bookType;
    }

    public Long getCurrencyID() {
        return currencyID;
    }

    public void setCurrencyID(Long currencyID) {
        this.currencyID = currencyID;
    }

    public Collection<DataGatherGLMember> getGlOrgs() {
        return glOrgs;
    }

    public void setGlOrgs(Collection<DataGatherGLMember> glOrgs) {
        this.glOrgs = glOrgs;
    }

    /**
     * Returns the stored collection itself; the class makes no copy.
     */
    public Collection<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Collection<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    public void setAccountAssgrp(Map<Long, List<Map<String, Long>>> accountAssgrp) {
        this.accountAssgrp = accountAssgrp;
    }

    public Map<Long, String> getEbGLYearPeriodMap() {
        return ebGLYearPeriodMap;
    }

    public void setEbGLYearPeriodMap(Map<Long, String> ebGLYearPeriodMap) {
        this.ebGLYearPeriodMap = ebGLYearPeriodMap;
    }
}
