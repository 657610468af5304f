/*
 * Describes one chosen dimension member with the range it is taken in and the view it comes from,
 * mostly as text. The member id is a boxed Long while the view id is held as a String, so callers
 * convert between the two themselves. The two boolean flags are read through get-style accessors
 * rather than is-style ones.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * A member chosen with its range and view, as texts.
 */
public class MemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; unlike the view id, this id is numeric.
     */
    private Long memberIdLong;
    private String memberNumberString;
    private String memberNameString;
    /**
     * The range as text; nothing here parses or checks it, so its format is whatever the caller
     * writes.
     */
    private String rangeString;
    /**
     * View id as text, so an unset view is null, not zero.
     */
    private String viewIdString;
    private String viewNumberString;
    private String viewNameString;
    /**
     * Both flags start false on a new instance and stay false until their setters run.
     */
    private boolean propBoolean;
    private boolean variableBoolean;

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public void setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
    }

    public String getRangeString() {
        return rangeString;
    }

    public void setRangeString(String rangeString) {
        this.rangeString = rangeString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public String getViewNameString() {
        return viewNameString;
    }

    public void setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
    }

    public boolean getPropBoolean() {
        return propBoolean;
    }

    public void setPropBoolean(boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    public boolean getVariableBoolean() {
        return variableBoolean;
    }

    public void setVariableBoolean(boolean variableBoolean) {
        this.variableBoolean = variableBoolean;
    }
}
