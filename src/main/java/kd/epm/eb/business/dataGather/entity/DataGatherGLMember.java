package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Collection;

/**
 * A base-data member of the general ledger (account, organisation or assistant value), with its parents when they are needed for range matching.
 */
public class DataGatherGLMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Nested members of the same type. The field stays null, not empty, when parents are not
     * loaded, so check it before iterating.
     */
    private Collection<DataGatherGLMember> parentMembers;

    /**
     * There is no equals or hashCode, so two members with the same id count as different in sets
     * and maps.
     */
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

    public Collection<DataGatherGLMember> getParentMembers() {
        return parentMembers;
    }

    public void setParentMembers(Collection<DataGatherGLMember> parentMembers) {
        this.parentMembers = parentMembers;
    }
}
