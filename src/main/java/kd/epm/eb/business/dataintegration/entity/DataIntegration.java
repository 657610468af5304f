/*
 * A custom scheme recording the ids of the source and target systems, the source and target
 * objects and the trigger, a table name, the source value layout and the list of metric mappings.
 * It reports its kind as CUSTOM. Plain setters fill the ids and strings, while the metric map list
 * starts empty and grows only through addMetMapList, since it has no setter. DataIntegrationOut
 * extends this class and sets the direction to output when it is constructed.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * A custom scheme: data copied through the integration platform between a source object and a
 * target object, with its metric columns mapped to metric members.
 */
public class DataIntegration extends AbstractDataIntegration {

    private static final long serialVersionUID = 1L;

    /**
     * All ids are primitive longs and read 0 while unset, so 0 rather than null marks a missing
     * id.
     */
    private long sourcesysId;
    private long targetsysId;
    private long sourceobjId;
    private long targetobjId;
    private long triggerid;
    private String tableName;
    private String srcmetrictype;
    private String srcsinglemetric;
    /**
     * Starts empty with room for 8, and getMetMapList returns it by reference.
     */
    private List<DataIntegrationMetricMap> metMapList = new ArrayList<>(8);

    @Override
    public IntegrationSchemeType getScheme() {
        return IntegrationSchemeType.CUSTOM;
    }

    public long getSourcesysId() {
        return sourcesysId;
    }

    public void setSourcesysId(long sourcesysId) {
        this.sourcesysId = sourcesysId;
    }

    public long getTargetsysId() {
        return targetsysId;
    }

    public void setTargetsysId(long targetsysId) {
        this.targetsysId = targetsysId;
    }

    public long getSourceobjId() {
        return sourceobjId;
    }

    public void setSourceobjId(long sourceobjId) {
        this.sourceobjId = sourceobjId;
    }

    public long getTargetobjId() {
        return targetobjId;
    }

    public void setTargetobjId(long targetobjId) {
        this.targetobjId = targetobjId;
    }

    public long getTriggerid() {
        return triggerid;
    }

    public void setTriggerid(long triggerid) {
        this.triggerid = triggerid;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSrcmetrictype() {
        return srcmetrictype;
    }

    public void setSrcmetrictype(String srcmetrictype) {
        this.srcmetrictype = srcmetrictype;
    }

    public String getSrcsinglemetric() {
        return srcsinglemetric;
    }

    public void setSrcsinglemetric(String srcsinglemetric) {
        this.srcsinglemetric = srcsinglemetric;
    }

    public List<DataIntegrationMetricMap> getMetMapList() {
        return metMapList;
    }

    /**
     * Appends without looking for an existing mapping of the same source column, so duplicates are
     * kept in insertion order.
     */
    public void addMetMapList(DataIntegrationMetricMap metricMap) {
        this.metMapList.add(metricMap);
    }
}
