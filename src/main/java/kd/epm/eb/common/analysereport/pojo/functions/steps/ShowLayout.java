/*
 * The display step of a ranking function: an amount, a way of showing, a fill text, and the list
 * of field layouts that OrderFunction also exposes as a step kind of its own. showAmount is a
 * primitive int, so a layout read without it has 0.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.ArrayList;
import java.util.List;

public class ShowLayout {
    private List<FieldLayout> fieldLayoutList = new ArrayList<>();
    private String fillWayText;
    private int showAmount;
    private String showWay;

    public List<FieldLayout> getFieldLayoutList() {
        return fieldLayoutList;
    }

    public void setFieldLayoutList(List<FieldLayout> fieldLayoutList) {
        this.fieldLayoutList = fieldLayoutList;
    }

    public String getFillWayText() {
        return fillWayText;
    }

    public void setFillWayText(String fillWayText) {
        this.fillWayText = fillWayText;
    }

    public int getShowAmount() {
        return showAmount;
    }

    public void setShowAmount(int showAmount) {
        this.showAmount = showAmount;
    }

    public String getShowWay() {
        return showWay;
    }

    public void setShowWay(String showWay) {
        this.showWay = showWay;
    }

}
