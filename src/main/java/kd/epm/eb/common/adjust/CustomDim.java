/*
 * Pairs a custom dimension, given by its number, with the member chosen on it, given by the
 * member's number and name; detail rows hold a list of these, and all three fields are null until
 * set.
 */
package kd.epm.eb.common.adjust;

public class CustomDim {
    private String dimNumber;
    private String memberName;
    private String memberNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

}
