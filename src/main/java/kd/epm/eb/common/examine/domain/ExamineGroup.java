/*
 * Holds one examine group as a mutable bean. It stores its own id, its parent id, model and
 * business model ids, its name and number, and its dimension member range in three forms. The
 * three range fields are set independently; no setter derives one from another.
 */
package kd.epm.eb.common.examine.domain;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class ExamineGroup {
    /**
     * All four ids are primitive long and read 0 when unset, so an unset parent or model cannot be
     * told apart from an id of 0.
     */
    private long bizModelId;
    private Map<String,List<MemberCondition>> dimMemberRangeInfo;
    /**
     * Maps string keys to sets of strings, kept beside the per-key MemberCondition lists of
     * dimMemberRangeInfo.
     */
    private Map<String,Set<String>> dimMemberRangeMap;
    private long id;
    /**
     * A string form kept beside dimMemberRangeInfo. Changing one does not update the other.
     */
    private String dimMemberRangeInfoStr;
    private long modelId;
    private String name;
    private String number;
    private long parentId;

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<String,List<MemberCondition>> getDimMemberRangeInfo() {
        return dimMemberRangeInfo;
    }

    public void setDimMemberRangeInfo(Map<String,List<MemberCondition>> dimMemberRangeInfo) {
        this.dimMemberRangeInfo = dimMemberRangeInfo;
    }

    public Map<String,Set<String>> getDimMemberRangeMap() {
        return dimMemberRangeMap;
    }

    public void setDimMemberRangeMap(Map<String,Set<String>> dimMemberRangeMap) {
        this.dimMemberRangeMap = dimMemberRangeMap;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDimMemberRangeInfoStr() {
        return dimMemberRangeInfoStr;
    }

    public void setDimMemberRangeInfoStr(String dimMemberRangeInfoStr) {
        this.dimMemberRangeInfoStr = dimMemberRangeInfoStr;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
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
