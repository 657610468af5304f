/*
 * Holds a scheme's id, number, name and its account and org id sets, all set once by the
 * constructor with no setters. The sets are kept as passed, so whoever holds them can still change
 * their contents. The constructor's argument replaces the empty set that accounts starts with.
 */
package kd.epm.eb.common.centralapproval;

import java.util.LinkedHashSet;
import java.util.Set;
public class CentralSchemeMutexInfo {
    private Long id;
    private String number;
    private String name;
    private Set<Long> accounts = new LinkedHashSet<>();
    private Set<Long> entities;

    public CentralSchemeMutexInfo(Long id, String number, String name, Set<Long> accounts, Set<Long> entities) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.accounts = accounts;
        this.entities = entities;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public Set<Long> getEntities() {
        return entities;
    }
}
