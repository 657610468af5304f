/*
 * Builds an examine fixture with two account cells, a report template whose page and row/column
 * layout point at those cells, an examine rule bound to that template, and a task report, then
 * calls CommitExaminCheck.batchCheckExamine twice with the same submit info and request. The first
 * call, with A001 at 10, must throw and still leave a NoPass report in its response. After A001 is
 * raised to 40, the second call must return true with one success message. The fixture's cell
 * values are the state both calls read, so the second cell write has to come between them.
 */
package kd.epm.eb.business.approveBill;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.examinev2.service.ExamineFixture;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.business.report.exception.EpmReportSubmitErrorException;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;

/** A task report's submit runs its template's examine rule A001 >= A002 on the report's cells: refused at 10 vs 30, passed at 40 vs 30. */
class CommitExaminCheckTest {

    @Test
    void submitRunsTheTemplatesExamineOnTheReportsCells() {
        ExamineFixture f = new ExamineFixture("CEC_V2");
        f.cell("A001", "10");
        f.cell("A002", "30");
        // the report's org, period, data type and version, and one member of each other dimension, on the page
        StringBuilder data = new StringBuilder("{\"pagemembentry\":[");
        // BASE is read in pairs, a dimension number at even index i and a member number at i + 1.
        // The loop steps by two and stops before the final pair, so that pair is not put on the
        // page. The comma is placed before every entry except the first.
        for (int i = 0; i < ExamineFixture.BASE.length - 2; i += 2) {
            data.append(i == 0 ? "" : ",").append("{\"dimension\":{\"number\":\"").append(ExamineFixture.BASE[i])
                    .append("\"},\"members\":[{\"number\":\"").append(ExamineFixture.BASE[i + 1]).append("\",\"scope\":10}]}");
        }
        // Rows hold the two accounts under Account, and the single column is Money under Metric,
        // so the report's cells are the two cells the fixture wrote.
        data.append("],\"partitionSetting\":{\"rowPartition\":[{\"rowColDimensionEntries\":[{\"dimension\":{\"number\":\"Account\"},")
                .append("\"members\":[{\"number\":\"A001\"},{\"number\":\"A002\"}]}]}],\"colPartition\":[{\"rowColDimensionEntries\":")
                .append("[{\"dimension\":{\"number\":\"Metric\"},\"members\":[{\"number\":\"Money\"}]}]}]}}");
        // The template is saved with the fixture's model and dataset, so the rule bound by ruleOn
        // and the report process below resolve against the same model.
        long tpl = save("eb_templateentity", "number", "CEC_T1", "name", "T1", "model", f.modelId, "data", data.toString(),
                "dataset", f.datasetId).getLong("id");
        f.ruleOn(tpl, "CEC_R1");
        long task = save("eb_tasklist", "model", f.modelId).getLong("id");
        ApproveBillRptTemp rpt = new ApproveBillRptTemp();
        // Entity, period, data type and version are fixture members looked up by number in f.ids,
        // the same ones written onto the page above.
        rpt.setRptId(save("eb_reportprocess", "model", f.modelId, "template", tpl, "entity", f.ids.get("E01"), "period",
                f.ids.get("FY2024.M01"), "datatype", f.ids.get("Budget"), "version", f.ids.get("V1")).getLong("id"));
        rpt.setTempId(tpl);
        rpt.setTaskListId(task);
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setRptTemps(new ArrayList<>(Collections.singletonList(rpt)));
        info.setSubmitDims(new ApproveBillSubMitDim());
        info.getSubmitDims().setModelId(f.modelId);
        ReportSubmitRequest request = new ReportSubmitRequest();
        request.setModelId(f.modelId);
        CommitExaminCheck check = new CommitExaminCheck();

        ReportSubmitResponse refused = new ReportSubmitResponse();
        // The commit exec type selects the check, and the second argument is passed as null. The
        // exception is expected, yet the response handed in still receives the check reports that
        // the next assertion reads.
        assertThrows(EpmReportSubmitErrorException.class,
                () -> check.batchCheckExamine(ExamineExecTypeEnum.Commit, null, info, request, refused));
        assertEquals(ExamineCheckResultEnum.NoPass, refused.getExamineCheckReports().get(0).getExamineCheckResultEnum());

        // Only A001 changes here; the info, request and check object are reused, so the second run
        // differs from the first only in this value.
        f.cell("A001", "40");
        ReportSubmitResponse passed = new ReportSubmitResponse();
        assertTrue(check.batchCheckExamine(ExamineExecTypeEnum.Commit, null, info, request, passed));
        // On a pass, the response carries exactly one success message.
        assertEquals(Collections.singletonList("勾稽检查已通过。"), passed.getSuccessInfoList());
    }
}
