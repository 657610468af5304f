/*
 * A set of members taken from one dimension, named by its number, together with the view they are
 * read in. The member list starts empty, and the view id is null until set.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.ArrayList;
import java.util.List;

public class MemberRange {
    private String dimNum;
    private List<MemberInfo> memberInfoList = new ArrayList<>();
    private Long viewId;

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public List<MemberInfo> getMemberInfoList() {
        return memberInfoList;
    }

    public void setMemberInfoList(List<MemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

}
