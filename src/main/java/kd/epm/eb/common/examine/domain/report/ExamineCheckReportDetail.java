/*
 * Holds one row of a stored examine check report as plain text fields with getters and setters;
 * ExamineCheckReportV1.of fills one from each row of the stored entry collection.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.Map;

public class ExamineCheckReportDetail {
    /**
     * Stays null when the row's stored dimension JSON is null or blank; otherwise it is the map
     * parsed from that JSON.
     */
    private Map<String, String> dimRange;
    private String memberKey;
    private String name;
    private String value;

    public Map<String, String> getDimRange() {
        return dimRange;
    }

    public void setDimRange(Map<String, String> dimRange) {
        this.dimRange = dimRange;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
