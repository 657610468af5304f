/*
 * Serializable bean describing how one model dimension is filled. Its fields fall into three
 * groups: a member mapping, a ledger source field given by table, id and name, and a default
 * member given by id and number. Nothing here checks that only one group is set, so the code that
 * reads it decides which group wins.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * How one model dimension is filled: by a member mapping, by a source field of the ledger row, or by a default member.
 */
public class DataGatherMappingDimEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The target dimension, held by number and by name.
     */
    private String dimKeyNumber;
    private String dimKeyName;
    /**
     * Id of the mapping record, kept beside the loaded mapping object below.
     */
    private Long dimMappingID;
    private DataGatherMappingMember memberMapping;
    /**
     * Table that holds the source field, as a string.
     */
    private String sourceFieldTable;
    /**
     * Boxed id; null when this dimension is not taken from a ledger field.
     */
    private Long sourceFieldID;
    private String sourceFieldName;
    /**
     * The default member, held by id and by number; nothing keeps the two consistent.
     */
    private Long dimDefaultID;
    private String dimDefaultNumber;

    public String getDimKeyNumber() {
        return dimKeyNumber;
    }

    public void setDimKeyNumber(String dimKeyNumber) {
        this.dimKeyNumber = dimKeyNumber;
    }

    public String getDimKeyName() {
        return dimKeyName;
    }

    public void setDimKeyName(String dimKeyName) {
        this.dimKeyName = dimKeyName;
    }

    public Long getDimMappingID() {
        return dimMappingID;
    }

    public void setDimMappingID(Long dimMappingID) {
        this.dimMappingID = dimMappingID;
    }

    public DataGatherMappingMember getMemberMapping() {
        return memberMapping;
    }

    public void setMemberMapping(DataGatherMappingMember memberMapping) {
        this.memberMapping = memberMapping;
    }

    public String getSourceFieldTable() {
        return sourceFieldTable;
    }

    public void setSourceFieldTable(String sourceFieldTable) {
        this.sourceFieldTable = sourceFieldTable;
    }

    public Long getSourceFieldID() {
        return sourceFieldID;
    }

    public void setSourceFieldID(Long sourceFieldID) {
        this.sourceFieldID = sourceFieldID;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public Long getDimDefaultID() {
        return dimDefaultID;
    }

    public void setDimDefaultID(Long dimDefaultID) {
        this.dimDefaultID = dimDefaultID;
    }

    public String getDimDefaultNumber() {
        return dimDefaultNumber;
    }

    public void setDimDefaultNumber(String dimDefaultNumber) {
        this.dimDefaultNumber = dimDefaultNumber;
    }
}
