/*
 * Holds one dimension member as plain serializable state: its id, numbers, name, dimension
 * numbers, view and data model number. It has no logic beyond getters and setters.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * A member of a dimension referred to by a formula, with its view.
 */
public class DimMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so id and viewId can be null, and they are null until set.
     */
    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private String dimNumber;
    private String dimShortNumber;
    private Long viewId;
    private String viewNumber;
    private String dataModelNumber;

    public DimMemberPojo() {
    }

    /**
     * The arguments put longNumber before name, which differs from the field order, so callers
     * must keep that order. viewId and viewNumber are not assigned here and stay null until their
     * setters run.
     */
    public DimMemberPojo(Long id, String number, String longNumber, String name, String dimNumber, String dimShortNumber,
            String dataModelNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
        this.name = name;
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
        this.dataModelNumber = dataModelNumber;
    }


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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getDataModelNumber() {
        return dataModelNumber;
    }

    public void setDataModelNumber(String dataModelNumber) {
        this.dataModelNumber = dataModelNumber;
    }
}
