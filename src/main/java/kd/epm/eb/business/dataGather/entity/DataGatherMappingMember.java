/*
 * Serializable bean for one member mapping: the ledger base data it reads, two flags that widen
 * what it reads, and three entry lists. It has no logic, and each list is null until set. Callers
 * have to check each list for null on its own.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A member mapping: which ledger base data it reads and its entries, split into the plain, first and last entries.
 */
public class DataGatherMappingMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Repeats the dimension name also held by the owning dimension entry; the two are not linked.
     */
    private String dimKeyName;
    private String businessBaseData;
    /**
     * A second base-data string kept beside businessBaseData.
     */
    private String businessBaseDataExt;
    /**
     * Primitive booleans default to false when never set.
     */
    private boolean useMoreBussData;
    private boolean useAssistData;
    private List<DataGatherMappingMemberEntry> memberMappingEntry;
    private List<DataGatherMappingMemberEntry> memberMappingEntryFirst;
    private List<DataGatherMappingMemberEntry> memberMappingEntryLast;

    public String getDimKeyName() {
        return dimKeyName;
    }

    public void setDimKeyName(String dimKeyName) {
        this.dimKeyName = dimKeyName;
    }

    public String getBusinessBaseData() {
        return businessBaseData;
    }

    public void setBusinessBaseData(String businessBaseData) {
        this.businessBaseData = businessBaseData;
    }

    public String getBusinessBaseDataExt() {
        return businessBaseDataExt;
    }

    public void setBusinessBaseDataExt(String businessBaseDataExt) {
        this.businessBaseDataExt = businessBaseDataExt;
    }

    /**
     * The boolean accessors are named get rather than is; callers and any name-based tooling must
     * use these names.
     */
    public boolean getUseMoreBussData() {
        return useMoreBussData;
    }

    public void setUseMoreBussData(boolean useMoreBussData) {
        this.useMoreBussData = useMoreBussData;
    }

    public boolean getUseAssistData() {
        return useAssistData;
    }

    public void setUseAssistData(boolean useAssistData) {
        this.useAssistData = useAssistData;
    }

    /**
     * Stored by reference; the bean never copies or merges the three lists.
     */
    public List<DataGatherMappingMemberEntry> getMemberMappingEntry() {
        return memberMappingEntry;
    }

    public void setMemberMappingEntry(List<DataGatherMappingMemberEntry> memberMappingEntry) {
        this.memberMappingEntry = memberMappingEntry;
    }

    public List<DataGatherMappingMemberEntry> getMemberMappingEntryFirst() {
        return memberMappingEntryFirst;
    }

    public void setMemberMappingEntryFirst(List<DataGatherMappingMemberEntry> memberMappingEntryFirst) {
        this.memberMappingEntryFirst = memberMappingEntryFirst;
    }

    public List<DataGatherMappingMemberEntry> getMemberMappingEntryLast() {
        return memberMappingEntryLast;
    }

    public void setMemberMappingEntryLast(List<DataGatherMappingMemberEntry> memberMappingEntryLast) {
        this.memberMappingEntryLast = memberMappingEntryLast;
    }
}
