/*
 * Holds the values of one member mapping line as DataGatherExecuteSchemeService.loadMemberMapping
 * reads them from a member mapping form: the ledger base-data form, the ledger member's id,
 * number, name and extension number, an integer scope, and the model member number the line maps
 * to; it adds no logic beyond get and set.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * One line of a member mapping: a ledger member (with its range) and the model member it maps to.
 */
public class DataGatherMappingMemberEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String businessBaseData;
    private Long businessMemberID;
    private String businessMemberNumber;
    private String businessMemberName;
    /**
     * The loader stores an empty string here when the form's value is null, so a null only comes
     * from an entry filled some other way.
     */
    private String businessMemberNumberExt;
    /**
     * A primitive int, so an entry whose scope was never set reads 0.
     */
    private int scope;
    /**
     * Taken from the referenced model member's number, or from the line's stored number text when
     * no member is referenced.
     */
    private String dimMemberNumber;

    public String getBusinessBaseData() {
        return businessBaseData;
    }

    public void setBusinessBaseData(String businessBaseData) {
        this.businessBaseData = businessBaseData;
    }

    public Long getBusinessMemberID() {
        return businessMemberID;
    }

    public void setBusinessMemberID(Long businessMemberID) {
        this.businessMemberID = businessMemberID;
    }

    public String getBusinessMemberNumber() {
        return businessMemberNumber;
    }

    public void setBusinessMemberNumber(String businessMemberNumber) {
        this.businessMemberNumber = businessMemberNumber;
    }

    public String getBusinessMemberName() {
        return businessMemberName;
    }

    public void setBusinessMemberName(String businessMemberName) {
        this.businessMemberName = businessMemberName;
    }

    public String getBusinessMemberNumberExt() {
        return businessMemberNumberExt;
    }

    public void setBusinessMemberNumberExt(String businessMemberNumberExt) {
        this.businessMemberNumberExt = businessMemberNumberExt;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public void setDimMemberNumber(String dimMemberNumber) {
        this.dimMemberNumber = dimMemberNumber;
    }
}
