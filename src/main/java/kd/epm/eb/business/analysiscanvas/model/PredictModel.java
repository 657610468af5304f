/*
 * Prediction component model: the shared fields plus change records as generic string-keyed maps,
 * null until set.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;
import java.util.Map;

/**
 * 预测组件的模型：预测写回沙盘的变更成员。
 */
public class PredictModel extends BaseModel {

    private List<Map<String, Object>> changeMembers;

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
