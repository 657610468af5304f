package kd.epm.eb.common.applytemplatecolumn;

/**
 * Kinds of apply template entry columns.
 */
public enum ColumnEnum {
    Cal("Cal"),
    Dimension("Dimension"),
    DimensionData("DimensionData"),
    FixedValue("FixedValue"),
    Measure("Measure"),
    NumberC("NumberC"),
    RelationDimension("RelationDimension"),
    RelationValue("RelationValue"),
    RowDimension("RowDimension"),
    Text("Text"),
    Date("Date");

    private final String name;

    ColumnEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
