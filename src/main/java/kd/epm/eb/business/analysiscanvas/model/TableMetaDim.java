/*
 * Builds the JSON for one dimension of table metadata. number and name set fields and return this
 * for chaining, addMem appends member objects, and getJsonObj packs dim, name and mems into a new
 * object.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 表格元数据中的一个维度：dim 维度编码，name 名称，mems 成员（TableMetaMem 的 JSON）。
 */
public class TableMetaDim {

    private String dim;

    private String name;

    private JSONArray mems = new JSONArray();

    /**
     * Writes the dim field, so number(...) and setDim set the same value.
     */
    public TableMetaDim number(String number) {
        this.dim = number;
        return this;
    }

    public TableMetaDim name(String name) {
        this.name = name;
        return this;
    }

    public void addMem(JSONObject mem) {
        // setMems can store null, so the array is recreated here before appending.
        if (mems == null) {
            mems = new JSONArray();
        }
        mems.add(mem);
    }

    /**
     * mems is put in by reference, so members added later also appear in an object already
     * returned.
     */
    public JSONObject getJsonObj() {
        JSONObject obj = new JSONObject(4);
        obj.put("dim", dim);
        obj.put("name", name);
        obj.put("mems", mems);
        return obj;
    }

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONArray getMems() {
        return mems;
    }

    public void setMems(JSONArray mems) {
        this.mems = mems;
    }
}
