/*
 * Groups the points of one chart series under its name and chart type. ChartAxisModel holds the
 * data for each point, and the list is kept by reference and is null until set.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 图表的一个序列：序列名、图表类型与各点。
 */
public class ChartSerialModel {

    private String serial;

    private String type;

    private List<ChartAxisModel> axisList;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ChartAxisModel> getAxisList() {
        return axisList;
    }

    public void setAxisList(List<ChartAxisModel> axisList) {
        this.axisList = axisList;
    }
}
