/*
 * Pairs a dimension number with the one member number fixed for it, as a mutable serializable
 * holder; the no-argument constructor leaves both null for setters to fill later.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * A member fixed for one dimension.
 */
public class FixMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String memberNumber;

    public FixMember() {
    }

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }


    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }
}
