/*
 * Serializable setting of one data area as stored with a fixed template, plus its floating
 * partitions in the nested FloatInfo. The area is keyed by the first cell of its range text, which
 * getAreaRangeStart derives by splitting at the colon. The sheet is transient, so after the object
 * is read back it is null until setAreaSheet is called again; every other field travels with it.
 * Collections start empty and are returned live by the getters.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class MultiAreaSetting implements IMultiAreaSetting, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A floating partition: the dimensions it crosses, how its member range is read (rangeType 1:
     * the members under the given ones) and whether the top items are hidden from users without
     * root permission.
     */
    public static class FloatInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts as an empty partition, so getPartition returns null only after
         * setPartition(null); FixTemplateModel still checks for that case.
         */
        private RowColPartition partition = new RowColPartition();

        /**
         * Defaults to 0.
         */
        private int rangeType;

        private boolean filterTopItems;

        /** first row of the float, counted from the area's data start point (partition rows included) */
        private int row_offset;

        /** last row of the float, counted like row_offset */
        private int rowEnd_offset;

        /** first column of the float, counted from the area's data start point (partition columns included) */
        private int col_offset;

        public RowColPartition getPartition() {
            return partition;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }

        public int getRangeType() {
            return rangeType;
        }

        public void setRangeType(int rangeType) {
            this.rangeType = rangeType;
        }

        public boolean isFilterTopItems() {
            return filterTopItems;
        }

        public void setFilterTopItems(boolean filterTopItems) {
            this.filterTopItems = filterTopItems;
        }

        public int getRow_offset() {
            return row_offset;
        }

        public void setRow_offset(int row_offset) {
            this.row_offset = row_offset;
        }

        public int getRowEnd_offset() {
            return rowEnd_offset;
        }

        public void setRowEnd_offset(int rowEnd_offset) {
            this.rowEnd_offset = rowEnd_offset;
        }

        public int getCol_offset() {
            return col_offset;
        }

        public void setCol_offset(int col_offset) {
            this.col_offset = col_offset;
        }
    }

    private String areaRange;

    /**
     * Transient: Java serialization skips it, so a deserialized setting has no sheet and
     * FixTemplateModel then skips the cell pass for this area.
     */
    private transient ISheet areaSheet;

    private List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>(4);

    private List<IHeaderInfo> rowHeaders = new ArrayList<>(4);

    private List<IHeaderInfo> colHeaders = new ArrayList<>(4);

    private List<String> rowdims = new ArrayList<>(4);

    private List<String> coldims = new ArrayList<>(4);

    private List<FloatInfo> floatInfos = new ArrayList<>(2);

    /**
     * -1 by default, so a new area floats neither on rows (0) nor on columns (1).
     */
    private int floatOnWhere = -1;

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    public String getAreaRangeStart() {
        // Text before the first colon, e.g. "B3" for "B3:F20"; a range without a colon comes back
        // whole, and a null range gives null.
        return areaRange == null ? null : areaRange.split(":")[0];
    }

    @Override
    public ISheet getAreaSheet() {
        return areaSheet;
    }

    public void setAreaSheet(ISheet areaSheet) {
        this.areaSheet = areaSheet;
    }

    @Override
    public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
        return areaViewpointmembentry;
    }

    public void setAreaViewpointmembentry(List<IViewPointDimensionEntry> areaViewpointmembentry) {
        this.areaViewpointmembentry = areaViewpointmembentry;
    }

    @Override
    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
        this.rowHeaders = rowHeaders;
    }

    @Override
    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    public void setColHeaders(List<IHeaderInfo> colHeaders) {
        this.colHeaders = colHeaders;
    }

    @Override
    public List<String> getRowdims() {
        return rowdims;
    }

    public void setRowdims(List<String> rowdims) {
        this.rowdims = rowdims;
    }

    @Override
    public List<String> getColdims() {
        return coldims;
    }

    public void setColdims(List<String> coldims) {
        this.coldims = coldims;
    }

    @Override
    public List<FloatInfo> getFloatInfos() {
        return floatInfos;
    }

    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos;
    }

    @Override
    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }
}
