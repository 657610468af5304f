/*
 * Describes a data source's layout as DimensionDto lists for the text and hidden fields, value
 * column names with a per-column dimension config, and a fastjson object of dimension views.
 * Setters store the references they are given, without copying or checks.
 */
package kd.epm.eb.business.qinganalysis.model;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.List;

/**
 * The layout of a light-analysis data source: text columns (dimensions listed row by row), hidden fixed dimensions, value columns, and the view of each dimension.
 */
public class DsDataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Order of these dimensions is the order callers give; nothing here sorts them.
     */
    private List<DimensionDto> textFields;
    private List<DimensionDto> hideFields;
    /**
     * valueFields holds names and valueFieldConf the columns' configs; nothing in this class ties
     * the two lists together.
     */
    private List<String> valueFields;
    private List<ValueFieldConfigDto> valueFieldConf;
    /**
     * Untyped fastjson object; this class reads no keys from it.
     */
    private JSONObject dimensionViews;

    public List<DimensionDto> getTextFields() {
        return textFields;
    }

    public void setTextFields(List<DimensionDto> textFields) {
        this.textFields = textFields;
    }

    public List<DimensionDto> getHideFields() {
        return hideFields;
    }

    public void setHideFields(List<DimensionDto> hideFields) {
        this.hideFields = hideFields;
    }

    public List<String> getValueFields() {
        return valueFields;
    }

    public void setValueFields(List<String> valueFields) {
        this.valueFields = valueFields;
    }

    public List<ValueFieldConfigDto> getValueFieldConf() {
        return valueFieldConf;
    }

    public void setValueFieldConf(List<ValueFieldConfigDto> valueFieldConf) {
        this.valueFieldConf = valueFieldConf;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
