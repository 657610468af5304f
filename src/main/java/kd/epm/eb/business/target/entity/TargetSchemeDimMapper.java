/*
 * Plain serializable row of five strings describing the mapping of one dimension member; all
 * values come in through a constructor or the setters and go out unchanged.
 */
package kd.epm.eb.business.target.entity;

import java.io.Serializable;

/**
 * How a member of the source is mapped to the target of a target scheme, as listed to the user: dimension, member and the mapping described.
 */
public class TargetSchemeDimMapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimName;
    private String memberNumber;
    private String memberName;
    /**
     * Free text as given; nothing here builds or parses it.
     */
    private String mapperDesc;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public TargetSchemeDimMapper() {
    }

    /**
     * Arguments are all strings, taken in the order dimension number, dimension name, member
     * number, member name, description; swapping two still compiles, so callers must keep that
     * order.
     */
    public TargetSchemeDimMapper(String dimNumber, String dimName, String memberNumber, String memberName, String mapperDesc) {
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.memberNumber = memberNumber;
        this.memberName = memberName;
        this.mapperDesc = mapperDesc;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMapperDesc() {
        return mapperDesc;
    }

    public void setMapperDesc(String mapperDesc) {
        this.mapperDesc = mapperDesc;
    }
}
