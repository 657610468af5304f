/*
 * Each constant's name field equals its Java name, which is also the Jackson subtype name in
 * BaseColumn. value is a distinct number from 1 to 11 that does not follow declaration order; for
 * example Cal is 7 and Dimension is 1.
 */
package kd.epm.eb.common.applytemplatecolumn;

/**
 * Kinds of apply template entry columns.
 */
public enum ColumnEnum {
    Cal("Cal", 7),
    Dimension("Dimension", 1),
    DimensionData("DimensionData", 2),
    FixedValue("FixedValue", 10),
    Measure("Measure", 3),
    NumberC("NumberC", 8),
    RelationDimension("RelationDimension", 4),
    RelationValue("RelationValue", 5),
    RowDimension("RowDimension", 11),
    Text("Text", 9),
    Date("Date", 6);

    private final String name;
    private final int value;

    ColumnEnum(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
