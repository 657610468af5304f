/*
 * Serializable bean for one type on a ledger row, with its identifiers, form id, value type, flex
 * field and the members of that type the row carries. It has no logic and stores every value as
 * given.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Collection;

/**
 * One assistant type (or the account / organisation) of a ledger row, with the members of that type the row carries.
 */
public class DataGatherGLTypeRange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed id, null until set.
     */
    private Long typeId;
    private String typeNumber;
    private String typeName;
    /**
     * Form id of the type, held as a string.
     */
    private String typeFormId;
    /**
     * Boxed Integer, so null means unset and unboxing it without a check throws.
     */
    private Integer valueType;
    private String flexField;
    /**
     * A separate number field beside typeNumber; nothing here ties the two together.
     */
    private String number;
    /**
     * Null until set; holds members of this one type only.
     */
    private Collection<DataGatherGLMember> subMembers;

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(String typeNumber) {
        this.typeNumber = typeNumber;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeFormId() {
        return typeFormId;
    }

    public void setTypeFormId(String typeFormId) {
        this.typeFormId = typeFormId;
    }

    public Integer getValueType() {
        return valueType;
    }

    public void setValueType(Integer valueType) {
        this.valueType = valueType;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Collection<DataGatherGLMember> getSubMembers() {
        return subMembers;
    }

    public void setSubMembers(Collection<DataGatherGLMember> subMembers) {
        this.subMembers = subMembers;
    }
}
