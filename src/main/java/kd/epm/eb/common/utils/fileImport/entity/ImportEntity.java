/*
 * Holds one sheet of an import template as a plain mutable bean: the sheet's name, title and
 * notes, and its column headers kept in a map by string key, where each Header pairs a column
 * title with a tip. Every field stays null until its setter is called.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A sheet to import: name, title, notes and its headers by key.
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    private String sheetTitle;
    private String sheetNotes;
    /**
     * The setter stores the map it is given and the getter returns that same map, so changes
     * through either reference show in the other.
     */
    private Map<String, Header> sheetHeaderMap;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }
}
