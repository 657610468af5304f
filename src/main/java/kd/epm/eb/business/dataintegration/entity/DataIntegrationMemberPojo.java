/*
 * Serializable description of one member in an integration range: dimension number, member number,
 * member id and scope text. The two non-empty constructors set only the member number and the
 * scope, leaving the dimension and the id null for their setters.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * One member of an integration range: its dimension, number or id, and its range (RangeEnum index as text).
 */
public class DataIntegrationMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionNumberString;
    private String memberNumberString;
    /**
     * Null until set, because the constructors fill only the number, so code that reads a member
     * by id has to check it first.
     */
    private Long memberIdLong;
    private String scopeString;

    public DataIntegrationMemberPojo() {
    }

    public DataIntegrationMemberPojo(String memberNumber, String scope) {
        this.memberNumberString = memberNumber;
        this.scopeString = scope;
    }

    /**
     * Turns the scope into its decimal text: passing 3 stores "3", the same as calling the String
     * constructor with "3".
     */
    public DataIntegrationMemberPojo(String memberNumber, int scope) {
        this(memberNumber, String.valueOf(scope));
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }
}
