/*
 * Simple table model that holds both input and output: tabs and dims say what to query, rawDatas
 * keeps the query rows, and header and datas hold what is displayed.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * 简单表格组件的模型：表格维度 tabs、其余维度 dims、查询的原始行 rawDatas（各表格维度成员编码加值）、表头 header 与显示行 datas。
 */
public class TabModel extends BaseModel {

    private List<DimensionModel> tabs;

    private List<DimensionModel> dims;

    /**
     * Kept as loose JSON, one object per queried row.
     */
    private JSONArray rawDatas;

    private JSONObject header;

    /**
     * Display rows, held apart from rawDatas.
     */
    private JSONArray datas;

    public List<DimensionModel> getTabs() {
        return tabs;
    }

    public void setTabs(List<DimensionModel> tabs) {
        this.tabs = tabs;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public JSONArray getRawDatas() {
        return rawDatas;
    }

    public void setRawDatas(JSONArray rawDatas) {
        this.rawDatas = rawDatas;
    }

    public JSONObject getHeader() {
        return header;
    }

    public void setHeader(JSONObject header) {
        this.header = header;
    }

    public JSONArray getDatas() {
        return datas;
    }

    public void setDatas(JSONArray datas) {
        this.datas = datas;
    }
}
