/*
 * Groups the rows of one examine check result: a main row, child rows in two row formats, a member
 * list and panel text. The childRows field can be read and written under two property names,
 * childRows and childRow, and both reach the same list.
 */
package kd.epm.eb.common.examine.domain.report;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.List;

public class ExamineCheckResultItem {
    private List<ExamineCheckResultRow> childRows;
    private List<String> itrMemberList;
    private ExamineCheckResultRow mainRow;
    private List<ExamineCheckResultRowNew> newChildRows;
    /**
     * Panel content is held as one string here, not as the parsed list of JSON objects used in
     * ExamineCheckReportV2.
     */
    private String showPanel;

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    public void setChildRows(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }

    public List<String> getItrMemberList() {
        return itrMemberList;
    }

    public void setItrMemberList(List<String> itrMemberList) {
        this.itrMemberList = itrMemberList;
    }

    public ExamineCheckResultRow getMainRow() {
        return mainRow;
    }

    public void setMainRow(ExamineCheckResultRow mainRow) {
        this.mainRow = mainRow;
    }

    public List<ExamineCheckResultRowNew> getNewChildRows() {
        return newChildRows;
    }

    public void setNewChildRows(List<ExamineCheckResultRowNew> newChildRows) {
        this.newChildRows = newChildRows;
    }

    public String getShowPanel() {
        return showPanel;
    }

    public void setShowPanel(String showPanel) {
        this.showPanel = showPanel;
    }

    /** Another name for the child rows (same list as {@link #getChildRows()}). */
    @JSONField(serialize = false)
    public List<ExamineCheckResultRow> getChildRow() {
        return childRows;
    }

    /**
     * Has no annotation, so it gives a second way in that replaces the same list as setChildRows.
     */
    public void setChildRow(List<ExamineCheckResultRow> childRow) {
        this.childRows = childRow;
    }

}
