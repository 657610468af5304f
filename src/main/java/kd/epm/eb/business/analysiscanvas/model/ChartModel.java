/*
 * Describes a chart item as a bean extending BaseModel, with no logic of its own. The hor fields
 * hold one dimension with its chosen members and ranges, serVals holds ChartSerialModel entries,
 * the three drill fields hold DrillConfig steps, chartConfig holds ChartConfigModel entries and
 * map holds a MapModel.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class ChartModel extends BaseModel {

    /**
     * Every field starts null when the bean is built, so readers must handle unset lists.
     */
    private String type;

    private String horDim;

    private List<MemberModel> horMems;

    /**
     * Each ChartValueModel pairs a name with its own dims and can be copied with its deepCopy
     * method.
     */
    private List<ChartValueModel> horRange;

    private List<ChartSerialModel> serVals;

    private String drillMem;

    private List<DrillConfig> dimDrill;

    private List<DrillConfig> pathDrill;

    /**
     * A list of lists of DrillConfig, unlike dimDrill and pathDrill, which are flat lists.
     */
    private List<List<DrillConfig>> spinDrill;

    private List<ChartConfigModel> chartConfig;

    private MapModel map;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHorDim() {
        return horDim;
    }

    public void setHorDim(String horDim) {
        this.horDim = horDim;
    }

    public List<MemberModel> getHorMems() {
        return horMems;
    }

    public void setHorMems(List<MemberModel> horMems) {
        this.horMems = horMems;
    }

    public List<ChartValueModel> getHorRange() {
        return horRange;
    }

    public void setHorRange(List<ChartValueModel> horRange) {
        this.horRange = horRange;
    }

    public List<ChartSerialModel> getSerVals() {
        return serVals;
    }

    public void setSerVals(List<ChartSerialModel> serVals) {
        this.serVals = serVals;
    }

    public String getDrillMem() {
        return drillMem;
    }

    public void setDrillMem(String drillMem) {
        this.drillMem = drillMem;
    }

    public List<DrillConfig> getDimDrill() {
        return dimDrill;
    }

    public void setDimDrill(List<DrillConfig> dimDrill) {
        this.dimDrill = dimDrill;
    }

    public List<DrillConfig> getPathDrill() {
        return pathDrill;
    }

    public void setPathDrill(List<DrillConfig> pathDrill) {
        this.pathDrill = pathDrill;
    }

    public List<List<DrillConfig>> getSpinDrill() {
        return spinDrill;
    }

    public void setSpinDrill(List<List<DrillConfig>> spinDrill) {
        this.spinDrill = spinDrill;
    }

    public List<ChartConfigModel> getChartConfig() {
        return chartConfig;
    }

    public void setChartConfig(List<ChartConfigModel> chartConfig) {
        this.chartConfig = chartConfig;
    }

    public MapModel getMap() {
        return map;
    }

    public void setMap(MapModel map) {
        this.map = map;
    }
}
