package kd.epm.eb.spread.report.excel.constant;

/**
 * What a report export writes: the template layout only, or the layout with the data.
 */
public enum ReportExportTypeEnum {

    EXPORT_TEMPLATE(0),

    EXPORT_DATA(1);

    /**
     * The numeric code is kept apart from the ordinal: EXPORT_TEMPLATE 0, EXPORT_DATA 1.
     */
    private final int index;

    ReportExportTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
