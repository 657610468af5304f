/*
 * Adds a list of indicator entries to the shared model state; the list is stored by reference and
 * is null until set.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 业务指标组件的模型：若干指标配置。
 */
public class BizModel extends BaseModel {

    private List<BizValue> bizConfig;

    public List<BizValue> getBizConfig() {
        return bizConfig;
    }

    public void setBizConfig(List<BizValue> bizConfig) {
        this.bizConfig = bizConfig;
    }
}
