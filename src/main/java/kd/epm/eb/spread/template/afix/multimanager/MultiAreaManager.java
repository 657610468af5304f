/*
 * Plain serializable holder of one data area's layout, with a getter and setter per field and no
 * logic of its own. The lists and the map start empty, so callers can add to them at once. Getters
 * return the live collections, so changes made through them alter this object; setters replace
 * them.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

/**
 * A data area as laid out on the sheet: its range, where its values start (column:row, relative
 * to the range), its row and column partition dimensions and headers, and the page members it
 * fixes.
 */
public class MultiAreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The range as a CellArea, whereas MultiAreaSetting keeps its range as text such as "B3:F20".
     */
    private CellArea areaRange;

    /**
     * Column and row offsets separated by a colon; the default "0:0" means no offset from the
     * range's first cell.
     */
    private String startpoint = "0:0";

    private List<String> rowpartitionDims = new ArrayList<>(4);

    private List<String> colpartitionDims = new ArrayList<>(4);

    private List<IHeaderInfo> rowHeaders = new ArrayList<>(4);

    private List<IHeaderInfo> colHeaders = new ArrayList<>(4);

    /**
     * LinkedHashMap keeps the page dimensions in the order they were put in.
     */
    private Map<String, PageViewDimMember> areaPageViewDims = new LinkedHashMap<>(4);

    public CellArea getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(CellArea areaRange) {
        this.areaRange = areaRange;
    }

    public String getStartpoint() {
        return startpoint;
    }

    public void setStartpoint(String startpoint) {
        this.startpoint = startpoint;
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }

    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
        this.rowHeaders = rowHeaders;
    }

    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    public void setColHeaders(List<IHeaderInfo> colHeaders) {
        this.colHeaders = colHeaders;
    }

    public Map<String, PageViewDimMember> getAreaPageViewDims() {
        return areaPageViewDims;
    }

    public void setAreaPageViewDims(Map<String, PageViewDimMember> areaPageViewDims) {
        this.areaPageViewDims = areaPageViewDims;
    }
}
