package kd.epm.eb.common.examine.bo;

import java.util.Map;

/**
 * Pairs a dataset id and a member key with a string-to-string member map and a relate flag, as a
 * mutable bean.
 */
public class ExamineItem {
    private Long datasetId;
    private String memberKey;
    private Map<String, String> members;
    /**
     * False when the no-argument constructor is used.
     */
    private boolean relate;

    public ExamineItem() {
    }

    /**
     * memberKey comes before datasetId here, the reverse of field order. The map is kept by
     * reference, not copied.
     */
    public ExamineItem(String memberKey, Long datasetId, Map<String,String> members, boolean relate) {
        this.memberKey = memberKey;
        this.datasetId = datasetId;
        this.members = members;
        this.relate = relate;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public void setMembers(Map<String, String> members) {
        this.members = members;
    }

    public boolean isRelate() {
        return relate;
    }

    public void setRelate(boolean relate) {
        this.relate = relate;
    }

}
