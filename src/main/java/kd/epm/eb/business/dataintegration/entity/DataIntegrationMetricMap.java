/*
 * Serializable mapping from a source value column to a target metric member, with the target's
 * name kept alongside it. of copies the three values from one stored row by field key, so each row
 * gives one mapping.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Maps a value column of the source to a metric member of the model.
 */
public class DataIntegrationMetricMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private String metricsource;
    private String metrictarget;
    private String metrictargetname;

    /**
     * The keys metricsource, metrictarget and metrictargetname must match the row's fields, so
     * renaming a field in the form needs the same change here.
     */
    public static DataIntegrationMetricMap of(DynamicObject row) {
        DataIntegrationMetricMap map = new DataIntegrationMetricMap();
        map.setMetricsource(row.getString("metricsource"));
        map.setMetrictarget(row.getString("metrictarget"));
        map.setMetrictargetname(row.getString("metrictargetname"));
        return map;
    }

    public String getMetricsource() {
        return metricsource;
    }

    public void setMetricsource(String metricsource) {
        this.metricsource = metricsource;
    }

    public String getMetrictarget() {
        return metrictarget;
    }

    public void setMetrictarget(String metrictarget) {
        this.metrictarget = metrictarget;
    }

    public String getMetrictargetname() {
        return metrictargetname;
    }

    public void setMetrictargetname(String metrictargetname) {
        this.metrictargetname = metrictargetname;
    }
}
