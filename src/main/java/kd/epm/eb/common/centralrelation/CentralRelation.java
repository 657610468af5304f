/*
 * Holds one central relation: an org id, a scheme id, a sequence number and a map from dimension
 * key to member condition. A static helper builds such a map from JSON, giving one entry for each
 * top-level key of the JSON object, with its value converted to MemberCondition by fastjson.
 */
package kd.epm.eb.common.centralrelation;

import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralRelation {
    private Map<String, MemberCondition> centralDimMemberInfo;
    private long entityId;
    private Long schemeId;
    private int seq;

    public Map<String, MemberCondition> getCentralDimMemberInfo() {
        return centralDimMemberInfo;
    }

    public void setCentralDimMemberInfo(Map<String, MemberCondition> centralDimMemberInfo) {
        this.centralDimMemberInfo = centralDimMemberInfo;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }


    /** Dimension number to member condition, from its stored JSON; empty for none. */
    public static Map<String, MemberCondition> parseDimMemberInfoJson(String json) {
        // Null or blank input returns an empty map, not null; otherwise the keys are added in the
        // order the parsed object's key set yields them.
        Map<String, MemberCondition> result = new java.util.LinkedHashMap<>(8);
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSON.parseObject(json);
        for (String dim : obj.keySet()) {
            // Example: the text {"D":{...}} gives a map with the single key D mapped to the parsed
            // condition.
            result.put(dim, obj.getObject(dim, MemberCondition.class));
        }
        return result;
    }
}
