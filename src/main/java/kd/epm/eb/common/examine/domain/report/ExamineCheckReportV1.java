/*
 * Turns one stored examine result object into a report made of the examine's id, its overall
 * result and a list of detail rows. The static of method reads the examine reference through
 * ReportRefs.id and maps the stored status text to a result through ReportRefs.result. It then
 * copies each entry row into an ExamineCheckReportDetail and parses the row's dimension JSON into
 * a map.
 */
package kd.epm.eb.common.examine.domain.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.JSON;
import java.util.Map;
import java.util.ArrayList;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import java.util.List;

public class ExamineCheckReportV1 {
    private List<ExamineCheckReportDetail> examineCheckReportDetailList;
    private ExamineCheckResultEnum examineCheckResultEnum;
    private Long examineId;

    public List<ExamineCheckReportDetail> getExamineCheckReportDetailList() {
        return examineCheckReportDetailList;
    }

    public void setExamineCheckReportDetailList(List<ExamineCheckReportDetail> examineCheckReportDetailList) {
        this.examineCheckReportDetailList = examineCheckReportDetailList;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }


    /**
     * The result of one examine from its stored object (eb_examine_result_report): examine, status and the
     * rows of "treeentryentity" (name, value, member key, dimension members as JSON).
     */
    public static ExamineCheckReportV1 of(DynamicObject obj) {
        ExamineCheckReportV1 report = new ExamineCheckReportV1();
        report.setExamineId(ReportRefs.id(obj.get("examine")));
        // The status text is matched against each result's index as a string, so "40" gives
        // NoPassCanAnnotation; a null or unmatched status leaves the result null.
        report.setExamineCheckResultEnum(ReportRefs.result(obj.getString("status")));
        List<ExamineCheckReportDetail> details = new ArrayList<>(16);
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("treeentryentity");
        // A missing entry collection yields an empty detail list, never a null one.
        if (rows != null) {
            for (DynamicObject row : rows) {
                ExamineCheckReportDetail detail = new ExamineCheckReportDetail();
                detail.setName(row.getString("name"));
                detail.setValue(row.getString("value"));
                detail.setMemberKey(row.getString("memberkey"));
                String dims = row.getString("dimjson");
                // Null or blank JSON is skipped and dimRange stays null; non-blank text that is
                // not valid JSON makes parseObject throw, and the whole conversion fails.
                if (dims != null && !dims.trim().isEmpty()) {
                    // The anonymous TypeReference carries the generic type, so the values come
                    // back as a Map of String to String.
                    detail.setDimRange(JSON.parseObject(dims, new TypeReference<Map<String, String>>() {
                    }));
                }
                details.add(detail);
            }
        }
        report.setExamineCheckReportDetailList(details);
        return report;
    }
}
