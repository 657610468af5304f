package kd.epm.eb.common.utils.control;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Member;

/**
 * A centralised-control plan: for the accounts, orgs in a range whose members of the plan's
 * dimension are in a range are controlled by a centralised department.
 */
public class Centralized implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long busModelId;
    private String dimNumber;
    /**
     * Accounts keep the order they were added in, and duplicates are ignored.
     */
    private final Set<String> accounts = new LinkedHashSet<>();
    private final Map<Long, CentEntry> entries = new LinkedHashMap<>();

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<String> getAccounts() {
        // The live set is returned, and callers add to it directly.
        return accounts;
    }

    /** The plan's rows by row id. */
    public Map<Long, CentEntry> getEntries() {
        // The live map is returned, so changes to it change the plan.
        return entries;
    }

    /**
     * One row of a plan: the centralised department, the orgs and the members of the plan's dimension it covers.
     */
    public static class CentEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Member centOrg;
        private final Set<String> orgRange = new LinkedHashSet<>();
        private final Set<String> bizRange = new LinkedHashSet<>();

        public CentEntry(Member centOrg) {
            this.centOrg = centOrg;
        }

        public Set<String> getOrgRange() {
            return orgRange;
        }

        public Set<String> getBizRange() {
            return bizRange;
        }

        /** The centralised department, as a member of the entity dimension. */
        public Member toCentOrgMember() {
            // A new member gets only the id, number, name and dimension, so changing it leaves
            // centOrg as it was.
            Member m = new Member();
            m.setId(centOrg.getId());
            m.setNumber(centOrg.getNumber());
            m.setName(centOrg.getName());
            m.setDimension(centOrg.getDimension());
            return m;
        }
    }
}
