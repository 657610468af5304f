package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A member number with the view it is taken in.
 */
public class DimViewMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long viewId;
    private String viewNumber;
    private String number;

    public DimViewMember() {
    }

    public DimViewMember(Long id, Long viewId, String number) {
        this.id = id;
        this.viewId = viewId;
        this.number = number;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
