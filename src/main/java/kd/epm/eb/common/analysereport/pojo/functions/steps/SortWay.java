/*
 * The ordering step of a ranking function: an id to sort by, a condition attached to the sort, and
 * a sort way given as text. Each field is null until set, so a step read from JSON without a key
 * keeps that field null.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;

public class SortWay {
    private Long sortAccord;
    private JudgeCondition sortCondition;
    private String sortWay;

    public Long getSortAccord() {
        return sortAccord;
    }

    public void setSortAccord(Long sortAccord) {
        this.sortAccord = sortAccord;
    }

    public JudgeCondition getSortCondition() {
        return sortCondition;
    }

    public void setSortCondition(JudgeCondition sortCondition) {
        this.sortCondition = sortCondition;
    }

    public String getSortWay() {
        return sortWay;
    }

    public void setSortWay(String sortWay) {
        this.sortWay = sortWay;
    }

}
