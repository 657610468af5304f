// Stand-in for the host platform's type kd.bos.entity.format.FormatObject.
package kd.bos.entity.format;

import java.io.Serializable;

/** A user's number format settings: decimal point, grouping separator and decimal places. */
public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private char decimalPoint = '.';
    private char groupingSeparator = ',';
    private int groupingSize = 3;
    private int decimalPlaces = 2;

    public char getDecimalPoint() {
        return decimalPoint;
    }

    public void setDecimalPoint(char decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

    public char getGroupingSeparator() {
        return groupingSeparator;
    }

    public void setGroupingSeparator(char groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
    }

    public int getGroupingSize() {
        return groupingSize;
    }

    public void setGroupingSize(int groupingSize) {
        this.groupingSize = groupingSize;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }
}
