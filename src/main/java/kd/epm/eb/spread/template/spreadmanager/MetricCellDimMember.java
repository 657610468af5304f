package kd.epm.eb.spread.template.spreadmanager;

/**
 * A metric member of a laid-out report, with the metric's data type.
 */
public class MetricCellDimMember extends CellDimMember {

    /**
     * Null when there is no model cache or the cache has no such metric.
     */
    private String datatype;

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public MetricCellDimMember() {
    }

    public MetricCellDimMember(String number, String datatype) {
        super(number);
        this.datatype = datatype;
    }

}
