package kd.epm.eb.common.examine.domain.report;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class ExamineCheckReportV2 {
    private String dataSetId;
    private List<JSONObject> showPanel;

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public List<JSONObject> getShowPanel() {
        return showPanel;
    }

    public void setShowPanel(List<JSONObject> showPanel) {
        this.showPanel = showPanel;
    }

}
