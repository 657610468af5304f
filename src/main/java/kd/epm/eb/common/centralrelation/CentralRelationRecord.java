/*
 * Holds one stored central relation row: org id, scheme id, sequence, an enabled flag, enable and
 * disable dates, modifier and modify time, and the dimension member info both as a map and as JSON
 * text. The JSON getter falls back to serializing the map when no JSON string has been set. The
 * static parser turns JSON back into an ordered map, so the member info can move between text and
 * objects.
 */
package kd.epm.eb.common.centralrelation;

import java.util.Date;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralRelationRecord {
    /**
     * The map and the JSON are separate fields, and setting one does not update the other.
     */
    private Map<String, MemberCondition> centralDimMemberInfo;
    private String centralDimMemberInfoJson;
    private Date disableDate;
    private Date enableDate;
    private long entityId;
    private long modifier;
    private Date modifyDate;
    private Long schemeId;
    private int seq;
    /**
     * A primitive boolean, false until set.
     */
    private boolean status;

    public Map<String, MemberCondition> getCentralDimMemberInfo() {
        return centralDimMemberInfo;
    }

    public void setCentralDimMemberInfo(Map<String, MemberCondition> centralDimMemberInfo) {
        this.centralDimMemberInfo = centralDimMemberInfo;
    }

    /** The JSON set through the setter; when none was set, the JSON of the dimension member info. */
    public String getCentralDimMemberInfoJson() {
        // The map is serialized only when no JSON has been set, and it is serialized afresh on
        // each call. A JSON string that has been set wins even if it disagrees with the map. With
        // both fields null the getter returns null, and an empty map gives {}.
        if (centralDimMemberInfoJson == null && centralDimMemberInfo != null) {
            return com.alibaba.fastjson.JSON.toJSONString(centralDimMemberInfo);
        }
        return centralDimMemberInfoJson;
    }

    public void setCentralDimMemberInfoJson(String centralDimMemberInfoJson) {
        this.centralDimMemberInfoJson = centralDimMemberInfoJson;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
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

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }


    /** Dimension number to member condition, from its stored JSON; empty for none. */
    public static Map<String, MemberCondition> parseDimMemberInfoJson(String json) {
        // Same parse as in CentralRelation: null or blank text gives an empty ordered map, and
        // otherwise there is one entry for each top-level key.
        Map<String, MemberCondition> result = new java.util.LinkedHashMap<>(8);
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSON.parseObject(json);
        for (String dim : obj.keySet()) {
            result.put(dim, obj.getObject(dim, MemberCondition.class));
        }
        return result;
    }
}
