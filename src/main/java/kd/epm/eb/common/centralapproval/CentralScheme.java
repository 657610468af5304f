/*
 * Holds one centralized scheme: its id, number, name, the account and org id sets it covers, its
 * central org and its approver ids, plus a status, modifier, modify date and collect org. The one
 * constructor fills all of these. The range id is the only field the constructor leaves unset.
 */
package kd.epm.eb.common.centralapproval;

import java.util.LinkedHashSet;
import java.util.Date;
import java.util.Set;

public class CentralScheme {
    /**
     * The constructor replaces this initial empty ordered set with the caller's set, so the order
     * of the set, and whether it is null, follow what the caller passed.
     */
    private Set<Long> accounts = new LinkedHashSet<>();
    private Set<Long> approvers;
    /**
     * Not among the constructor's arguments, so it stays null until setBizRangeId is called.
     */
    private Long bizRangeId;
    /**
     * A primitive long that the constructor takes unboxed, so a caller passing a null Long gets a
     * NullPointerException at the call.
     */
    private long centralEntity;
    private Set<Long> entities;
    private Long id;
    private String number;
    private String name;
    private Boolean status;
    private Long modifier;
    private Date modifyDate;
    private Long collectEntity;

    public CentralScheme(Long id, String name, String number, Boolean status, Long modifier, Date modifyDate, Set<Long> accounts, Set<Long> entities, long centralEntity, Long collectEntity, Set<Long> approvers) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.status = status;
        this.modifier = modifier;
        this.modifyDate = modifyDate;
        this.accounts = accounts;
        this.entities = entities;
        this.centralEntity = centralEntity;
        this.collectEntity = collectEntity;
        this.approvers = approvers;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public void setAccounts(Set<Long> accounts) {
        this.accounts = accounts;
    }

    public Set<Long> getApprovers() {
        return approvers;
    }

    public void setApprovers(Set<Long> approvers) {
        this.approvers = approvers;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public Set<Long> getEntities() {
        return entities;
    }

    public void setEntities(Set<Long> entities) {
        this.entities = entities;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
