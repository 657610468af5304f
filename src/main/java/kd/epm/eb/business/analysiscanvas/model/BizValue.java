/*
 * Carries one indicator in both directions: dim, num, dims and dimensionViews say what to query,
 * and value, name, ct, dt, c and t hold what comes back. Every field is a boxed or reference type,
 * so each reads null until it is set.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * 业务指标（或杜邦节点）：指向的维度成员、其余维度、视图，以及查询得到的值 value、名称、单元格类型 ct（1 可改，0 汇总，+4 命中规则）、指标数据类型 dt、是否被修改 c 与修改时间 t。
 */
public class BizValue {

    private String dim;

    private String num;

    private String name;

    private Object value;

    /**
     * Null until set, so unboxing it directly throws NullPointerException.
     */
    private Integer ct;

    private String dt;

    private Boolean c;

    private Long t;

    /**
     * Each indicator has its own view map, because this class does not extend BaseModel and has no
     * inherited one.
     */
    private JSONObject dimensionViews;

    private List<DimensionModel> dims;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Integer getCt() {
        return ct;
    }

    public void setCt(Integer ct) {
        this.ct = ct;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public Boolean getC() {
        return c;
    }

    public void setC(Boolean c) {
        this.c = c;
    }

    public Long getT() {
        return t;
    }

    public void setT(Long t) {
        this.t = t;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }
}
