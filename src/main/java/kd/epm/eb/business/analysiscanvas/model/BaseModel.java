/*
 * Common state for the component model classes that extend it: two id texts and a
 * dimension-to-view JSON map. Each field is null until its setter runs, and the getters return the
 * stored references, so changing the returned JSONObject changes the model itself.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 组件业务模型的公共部分：体系（model）、数据集（dataset）的 id 文本，以及维度到视图 id 的映射。
 */
public class BaseModel {

    private String model;

    private String dataset;

    private JSONObject dimensionViews;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
