/*
 * Describes one row of an examine check: name, member key, left and right values, symbol,
 * difference, a member map and the row result. Rows of the same type nest under it to form a tree.
 * All values are held as strings, and no numeric parsing or comparison is done here.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;

import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import java.util.Map;

public class ExamineCheckResultRow {
    /**
     * Children of the same type; null until set, and nothing here limits how deep rows can nest.
     */
    private List<ExamineCheckResultRow> childRows;
    private Map<String,String> diffMembers;
    private String leftValue;
    private String memberKey;
    private String name;
    /**
     * Uses the row-level result enum (Pass, NoPass, Annotation), not the examine-level
     * ExamineCheckResultEnum.
     */
    private ExamineRowCheckResultEnum checkResult;
    private String difference;
    /**
     * Primitive, so a row that never had it set reads as false.
     */
    private boolean intersection;
    private String rightValue;
    private String symbol;

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    public void setChildRows(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }

    public Map<String,String> getDiffMembers() {
        return diffMembers;
    }

    public void setDiffMembers(Map<String,String> diffMembers) {
        this.diffMembers = diffMembers;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExamineRowCheckResultEnum getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(ExamineRowCheckResultEnum checkResult) {
        this.checkResult = checkResult;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public boolean isIntersection() {
        return intersection;
    }

    public void setIntersection(boolean intersection) {
        this.intersection = intersection;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
