/*
 * Serializable pair of a dimension number and a member number, with a no-argument constructor and
 * setters so it can be filled field by field.
 */
package kd.epm.eb.business.expr.command.entity;

import java.io.Serializable;

/**
 * A member of one operand of an account formula: its dimension and member number.
 */
public class FormulaMemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String memberNumber;

    public FormulaMemberInfo() {
    }

    /**
     * Neither value is checked here, so either may be null.
     */
    public FormulaMemberInfo(String dimNumber, String memberNumber) {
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
