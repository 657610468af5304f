/*
 * Turns one stored examine result object into the data a display panel needs: the record id, the
 * numeric status, the dataset id as text and the panel's JSON objects. The static of method parses
 * the stored "showpanel" text as a JSON array and keeps each element as a JSONObject.
 */
package kd.epm.eb.common.examine.domain.report;

import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class ExamineCheckReportV2 {
    private String dataSetId;
    private List<JSONObject> showPanel;
    private Long id;
    /**
     * Holds the raw status number read with getInt; it is not mapped to a result enum.
     */
    private int result;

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


    /** The shown panel of one examine result (eb_examine_result_report): its dataset and "showpanel" JSON rows. */
    public static ExamineCheckReportV2 of(DynamicObject obj) {
        ExamineCheckReportV2 report = new ExamineCheckReportV2();
        report.setId(ReportRefs.id(obj.get("id")));
        report.setResult(obj.getInt("status"));
        Long dataset = ReportRefs.id(obj.get("dataset"));
        // Dataset ids are kept as decimal text, so a reference with id 123 becomes "123"; an empty
        // reference gives null.
        report.setDataSetId(dataset == null ? null : String.valueOf(dataset));
        List<JSONObject> panel = new ArrayList<>(16);
        String json = obj.getString("showpanel");
        // Null or blank text leaves the panel list empty; text that is not a JSON array makes
        // parseArray throw.
        if (json != null && !json.trim().isEmpty()) {
            JSONArray array = JSON.parseArray(json);
            for (int i = 0; i < array.size(); i++) {
                panel.add(array.getJSONObject(i));
            }
        }
        report.setShowPanel(panel);
        return report;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
