// Stand-in for the host platform's type kd.bos.form.control.WebOffice.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.model.WebOfficeMark;

/**
 * An online Word document control: the file it shows, the texts written at bookmarks and the
 * tables inserted at bookmarks.
 */
public class WebOffice extends Control {

    private String fileUrl;
    private final List<WebOfficeMark> marks = new ArrayList<>();
    private final Map<String, String[][]> tables = new LinkedHashMap<>();

    public String getFileUrl() {
        return fileUrl;
    }

    /** Opens another document in place of the current one; earlier edits belong to the old one. */
    public void open(String fileUrl) {
        this.fileUrl = fileUrl;
        marks.clear();
        tables.clear();
    }

    /** Writes the bookmarks' text; a bookmark named again takes the new text. */
    public void modifyMarks(List<WebOfficeMark> values) {
        for (WebOfficeMark m : values) {
            marks.removeIf(o -> o.getName() != null && o.getName().equals(m.getName()));
            marks.add(m);
        }
    }

    public List<WebOfficeMark> getMarks() {
        return new ArrayList<>(marks);
    }

    /** Inserts a table (rows of cell texts) at a bookmark. */
    public void addTable(String bookmark, String[][] data) {
        tables.put(bookmark, data);
    }

    public Map<String, String[][]> getTables() {
        return new LinkedHashMap<>(tables);
    }
}
