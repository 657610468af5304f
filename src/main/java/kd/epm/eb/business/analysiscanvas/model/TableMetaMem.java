/*
 * A fluent builder around one JSONObject with room for eight keys; each setter writes one key and
 * returns this.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 表格元数据中的一个维度成员：k 成员编码，val 名称，leaf 是否明细，next 能否继续展开，
 * rs 根成员范围，dt 指标数据类型。以链式方法填写，getJsonObj 取得写入元数据的 JSON。
 */
public class TableMetaMem {

    /**
     * Final, and returned as is by getJsonObj, so later chained calls still change an object
     * already handed out.
     */
    private final JSONObject jsonObj = new JSONObject(8);

    public TableMetaMem number(String number) {
        jsonObj.put("k", number);
        return this;
    }

    public TableMetaMem name(String name) {
        jsonObj.put("val", name);
        return this;
    }

    public TableMetaMem isLeaf(Boolean leaf) {
        jsonObj.put("leaf", leaf);
        return this;
    }

    public TableMetaMem hasNext(Boolean hasNext) {
        jsonObj.put("next", hasNext);
        return this;
    }

    public TableMetaMem rootScope(Integer rootScope) {
        jsonObj.put("rs", rootScope);
        return this;
    }

    public TableMetaMem dataType(String dataType) {
        // A null dataType leaves dt out entirely, while the other setters store null values as
        // given.
        if (dataType != null) {
            jsonObj.put("dt", dataType);
        }
        return this;
    }

    public JSONObject getJsonObj() {
        return jsonObj;
    }
}
