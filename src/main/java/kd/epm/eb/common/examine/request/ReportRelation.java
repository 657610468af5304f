/*
 * Holds an array of dimension numbers and a list of member arrays, one array for each combination.
 */
package kd.epm.eb.common.examine.request;

import java.util.ArrayList;
import java.util.List;

public class ReportRelation {
    private String[] dimNumbers;
    private List<String[]> memberRelationList;

    public String[] getDimNumbers() {
        return dimNumbers;
    }

    public void setDimNumbers(String[] dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public List<String[]> getMemberRelationList() {
        return memberRelationList;
    }

    public void setMemberRelationList(List<String[]> memberRelationList) {
        this.memberRelationList = memberRelationList;
    }


    /** Adds one combination of members, in the order of the dimensions. */
    public void addMemberRelation(String[] members) {
        // Creates the list on first use, so adding works on a new object or after a null list was
        // set; the array is stored as passed, not copied.
        if (memberRelationList == null) {
            memberRelationList = new ArrayList<>(16);
        }
        memberRelationList.add(members);
    }
}
