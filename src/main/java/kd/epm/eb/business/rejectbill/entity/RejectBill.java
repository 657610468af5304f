/*
 * Serializable holder of a bill's id and of who created and last changed it and when. It has plain
 * getters and setters with no checks. Every field starts as null, and the users are kept as Long
 * ids.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A rejection adjustment bill: its id and who made and changed it when.
 */
public class RejectBill implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long creator;
    private Date createDate;
    private Long modifier;
    /**
     * The Date object itself is stored and returned, not a copy.
     */
    private Date modifyDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
