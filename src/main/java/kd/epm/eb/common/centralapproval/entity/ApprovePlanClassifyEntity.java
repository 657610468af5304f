/*
 * One node of a classification tree of approval plans: its id, name and number, and the id of its
 * parent, as a plain bean.
 */
package kd.epm.eb.common.centralapproval.entity;

public class ApprovePlanClassifyEntity {
    private long id;
    private String name;
    private String number;
    /**
     * A primitive long, so a node whose parent was never set reads as 0.
     */
    private long parentId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

}
