/*
 * Model for a Dupont component: a node list that reuses BizValue, plus sandbox change records.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * 杜邦分析组件的模型：各节点指标配置与沙盘中的变更成员。
 */
public class DupontModel extends BaseModel {

    private List<BizValue> dupontConfig;

    /**
     * Each map is one changed-member record; this class does not fix its keys.
     */
    private List<Map<String, Object>> changeMembers;

    public List<BizValue> getDupontConfig() {
        return dupontConfig;
    }

    public void setDupontConfig(List<BizValue> dupontConfig) {
        this.dupontConfig = dupontConfig;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
