/*
 * Holds one approver row: an auditor type code, a person id, a workflow role id, a relation enum,
 * and strings for the reference person, auditor range, bill org key and relation type. It is a
 * plain bean, and no field is checked against the type code.
 */
package kd.epm.eb.common.centralapproval.entity;

import kd.epm.eb.common.centralapproval.ApproverRelationEnum;
public class ApproverDto {
    /**
     * A string code; ApproverTypeEnum.getApproverEnumByValue maps it to an enum constant and
     * returns null for an unknown code.
     */
    private String auditortype;
    /**
     * Person and role ids are primitive longs, so an unset one reads as 0.
     */
    private long person;
    private String referenceperson;
    /**
     * Holds the enum directly; ApproverRelationEnum.getByValue returns null for an unmatched int,
     * and such a null can be stored here.
     */
    private ApproverRelationEnum relation;
    private long wfrole;
    private String auditorrange;
    private String billorgkey;
    /**
     * A string kept separately from relation; nothing here keeps the two consistent.
     */
    private String relationtype;

    public String getAuditortype() {
        return auditortype;
    }

    public void setAuditortype(String auditortype) {
        this.auditortype = auditortype;
    }

    public long getPerson() {
        return person;
    }

    public void setPerson(long person) {
        this.person = person;
    }

    public String getReferenceperson() {
        return referenceperson;
    }

    public void setReferenceperson(String referenceperson) {
        this.referenceperson = referenceperson;
    }

    public ApproverRelationEnum getRelation() {
        return relation;
    }

    public void setRelation(ApproverRelationEnum relation) {
        this.relation = relation;
    }

    public long getWfrole() {
        return wfrole;
    }

    public void setWfrole(long wfrole) {
        this.wfrole = wfrole;
    }

    public String getAuditorrange() {
        return auditorrange;
    }

    public void setAuditorrange(String auditorrange) {
        this.auditorrange = auditorrange;
    }

    public String getBillorgkey() {
        return billorgkey;
    }

    public void setBillorgkey(String billorgkey) {
        this.billorgkey = billorgkey;
    }

    public String getRelationtype() {
        return relationtype;
    }

    public void setRelationtype(String relationtype) {
        this.relationtype = relationtype;
    }

}
