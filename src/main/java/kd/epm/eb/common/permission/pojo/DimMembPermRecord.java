/*
 * Holds one main permission record and its rows in memory. allDetailRecords maps a row number to
 * an array with one slot per dimension of dimNumsStr, in that order, and empty slots stay null and
 * are skipped on save. MembPermRecordUtil fills the record on read and writes it back. id is null
 * on a new record until savePermRecord sets the stored id.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * A member-permission record of a user: the dimensions it controls ("!"-joined short numbers), the permission kind and its rows, each a member per dimension.
 */
public class DimMembPermRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    private Long bizModelId;
    private String permGroup;
    private String dimNumsStr;
    private int permType;
    private Long userId;
    /**
     * LinkedHashMap keeps rows in insertion order; a read inserts rows by ascending row number, so
     * iteration follows row numbers.
     */
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new java.util.LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getPermGroup() {
        return permGroup;
    }

    public void setPermGroup(String permGroup) {
        this.permGroup = permGroup;
    }

    public String getDimNumsStr() {
        return dimNumsStr;
    }

    public void setDimNumsStr(String dimNumsStr) {
        this.dimNumsStr = dimNumsStr;
    }

    public int getPermType() {
        return permType;
    }

    public void setPermType(int permType) {
        this.permType = permType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }

    /**
     * Replaces the map by reference, so later changes made through either holder show in both.
     */
    public void setAllDetailRecords(Map<Integer, DimMembPermDetailRecord[]> allDetailRecords) {
        this.allDetailRecords = allDetailRecords;
    }

    /** The business model the record applies to (0: every one). */
    public Long getBizCtrlRangeId() {
        // Returns the same field as getBizModelId.
        return bizModelId;
    }

    /** A copy with copied rows and no id (a new record). */
    public DimMembPermRecord cloneObj() {
        // id stays null, and each row gets a fresh array, so editing the copy leaves this record
        // untouched.
        DimMembPermRecord c = new DimMembPermRecord();
        c.modelId = modelId;
        c.bizModelId = bizModelId;
        c.permGroup = permGroup;
        c.dimNumsStr = dimNumsStr;
        c.permType = permType;
        c.userId = userId;
        c.allDetailRecords = new java.util.LinkedHashMap<>();
        for (Map.Entry<Integer, DimMembPermDetailRecord[]> e : allDetailRecords.entrySet()) {
            // The same length keeps each member at its seq slot; for example, a three-dimension
            // row with slot 1 empty copies as copy, null, copy.
            DimMembPermDetailRecord[] copy = new DimMembPermDetailRecord[e.getValue().length];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = e.getValue()[i] == null ? null : e.getValue()[i].cloneObj();
                if (copy[i] != null) {
                    // The copies lose their stored entry id, so they are not tied to the
                    // original's stored entries.
                    copy[i].setEntryId(null);
                }
            }
            c.allDetailRecords.put(e.getKey(), copy);
        }
        return c;
    }
}
