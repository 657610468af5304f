/*
 * Carries one export sheet: its name, the column titles, the rows as string arrays, and an
 * optional list of named title groups (TitleGroup). It is a plain holder, and every getter hands
 * back the stored reference rather than a copy.
 */
package kd.epm.eb.common.entity.impExp;

import java.util.List;

public class ExportSheetInfo {
    private List<String[]> rowsData;
    private String sheetName;
    private List<TitleGroup> titleGroups;
    private String[] titles;

    public ExportSheetInfo() {
    }

    /**
     * titleGroups is left null here and must be set separately when the titles are grouped.
     */
    public ExportSheetInfo(String sheetName, String[] titles, List<String[]> rowsData) {
        this.sheetName = sheetName;
        this.titles = titles;
        this.rowsData = rowsData;
    }

    public List<String[]> getRowsData() {
        return rowsData;
    }

    public void setRowsData(List<String[]> rowsData) {
        this.rowsData = rowsData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<TitleGroup> getTitleGroups() {
        return titleGroups;
    }

    public void setTitleGroups(List<TitleGroup> titleGroups) {
        this.titleGroups = titleGroups;
    }

    public String[] getTitles() {
        return titles;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

}
