/*
 * Holds display options: a dimension-to-member-number map, a metric scale, flags for empty rows
 * and showSqe, a member show type and a unit. Until set, the scale reads 0, both flags read false
 * and the object fields read null.
 */
package kd.epm.eb.common.execanalyse;

import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import java.util.Map;

public class ExecuteAnalyseShowSetting {
    /**
     * Maps a dimension key to a member number. The map is kept by reference, so edits the caller
     * makes later are visible here.
     */
    private Map<String,String> hideDimToMemNumMap;
    private int metricScale;
    private boolean showEmptyRow;
    private boolean showSqe;
    private MemberShowType memberShowType;
    private UnitEnum unit;

    public Map<String,String> getHideDimToMemNumMap() {
        return hideDimToMemNumMap;
    }

    public void setHideDimToMemNumMap(Map<String,String> hideDimToMemNumMap) {
        this.hideDimToMemNumMap = hideDimToMemNumMap;
    }

    public int getMetricScale() {
        return metricScale;
    }

    public void setMetricScale(int metricScale) {
        this.metricScale = metricScale;
    }

    public boolean isShowEmptyRow() {
        return showEmptyRow;
    }

    public void setShowEmptyRow(boolean showEmptyRow) {
        this.showEmptyRow = showEmptyRow;
    }

    public boolean isShowSqe() {
        return showSqe;
    }

    public void setShowSqe(boolean showSqe) {
        this.showSqe = showSqe;
    }

    public MemberShowType getMemberShowType() {
        return memberShowType;
    }

    public void setMemberShowType(MemberShowType memberShowType) {
        this.memberShowType = memberShowType;
    }

    public UnitEnum getUnit() {
        return unit;
    }

    public void setUnit(UnitEnum unit) {
        this.unit = unit;
    }
}
