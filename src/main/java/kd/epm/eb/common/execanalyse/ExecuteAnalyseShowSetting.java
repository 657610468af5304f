package kd.epm.eb.common.execanalyse;

import java.util.Map;

public class ExecuteAnalyseShowSetting {
    private Map<String,String> hideDimToMemNumMap;
    private int metricScale;
    private boolean showEmptyRow;
    private boolean showSqe;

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

}
