/*
 * One point of a chart series. value is typed Object so it can hold whatever the query returned.
 * The Boolean flags leaf and mer stay null until set, so unboxing them in a plain boolean test can
 * throw.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 图表序列上的一个点：名称、成员编码、是否明细、值、指标数据类型、下钻信息、指标是否汇总。
 */
public class ChartAxisModel {

    private String name;

    private String num;

    private Boolean leaf;

    private Object value;

    private String dt;

    /**
     * Drill targets for this point; null until set.
     */
    private List<DrillConfig> drill;

    private Boolean mer;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public List<DrillConfig> getDrill() {
        return drill;
    }

    public void setDrill(List<DrillConfig> drill) {
        this.drill = drill;
    }

    public Boolean getMer() {
        return mer;
    }

    public void setMer(Boolean mer) {
        this.mer = mer;
    }
}
