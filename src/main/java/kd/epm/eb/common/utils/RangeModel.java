/*
 * Holds a rectangle of spreadsheet cells as an inclusive start and end column and row. It is built
 * from A1-style text through ExcelUtils.pos2Point, or set field by field.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * A rectangle of cells: first and last column (x) and row (y).
 */
public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The text constructor keeps start <= end on both axes; the setters do not enforce this.
     */
    private int xStart;
    private int xEnd;
    private int yStart;
    private int yEnd;

    public RangeModel() {
    }

    /** From a range such as "A1:C3" (or a single cell "B2"). */
    public RangeModel(String range) {
        // Text after a second colon is ignored. A single cell such as "B2" gives a range whose
        // start and end are the same point.
        String[] parts = range.split(":");
        Point start = ExcelUtils.pos2Point(parts[0]);
        Point end = parts.length > 1 ? ExcelUtils.pos2Point(parts[1]) : start;
        // min and max order the corners, so "C3:A1" gives the same range as "A1:C3".
        this.xStart = Math.min(start.x, end.x);
        this.xEnd = Math.max(start.x, end.x);
        this.yStart = Math.min(start.y, end.y);
        this.yEnd = Math.max(start.y, end.y);
    }

    public int getXStart() {
        return xStart;
    }

    public void setXStart(int xStart) {
        this.xStart = xStart;
    }

    public int getXEnd() {
        return xEnd;
    }

    public void setXEnd(int xEnd) {
        this.xEnd = xEnd;
    }

    public int getYStart() {
        return yStart;
    }

    public void setYStart(int yStart) {
        this.yStart = yStart;
    }

    public int getYEnd() {
        return yEnd;
    }

    public void setYEnd(int yEnd) {
        this.yEnd = yEnd;
    }
}
