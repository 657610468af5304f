/*
 * Names a value and lists the dims that define it.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.json.JSONObject;

public class ChartValueModel implements Serializable {

    private String name;

    private List<DimensionModel> dims;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    /**
     * Copies by writing this object to a JSON string and parsing a new instance, so the copy does
     * not share its dims list with the original.
     */
    public ChartValueModel deepCopy() {
        return JSONObject.parseObject(JSONObject.toJSONString(this), ChartValueModel.class);
    }
}
