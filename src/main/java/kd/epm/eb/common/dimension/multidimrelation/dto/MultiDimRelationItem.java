/*
 * One relation item: a main dimension member paired with the list of related dimension members.
 */
package kd.epm.eb.common.dimension.multidimrelation.dto;

import java.util.List;
public class MultiDimRelationItem {
    private MultiDimRelationMember mainDimMember;
    /**
     * Starts as an empty list of capacity 8, so addRelationDimMember works without an earlier set.
     * setRelationDimMembers replaces that list, and passing null there makes later adds throw a
     * NullPointerException.
     */
    private List<MultiDimRelationMember> relationDimMembers = new java.util.ArrayList<>(8);

    public MultiDimRelationMember getMainDimMember() {
        return mainDimMember;
    }

    public void setMainDimMember(MultiDimRelationMember mainDimMember) {
        this.mainDimMember = mainDimMember;
    }

    public List<MultiDimRelationMember> getRelationDimMembers() {
        return relationDimMembers;
    }

    public void setRelationDimMembers(List<MultiDimRelationMember> relationDimMembers) {
        this.relationDimMembers = relationDimMembers;
    }

    public void addRelationDimMember(MultiDimRelationMember member) {
        relationDimMembers.add(member);
    }
}
