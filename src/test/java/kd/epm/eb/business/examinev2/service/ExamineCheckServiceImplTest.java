package kd.epm.eb.business.examinev2.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static kd.epm.eb.TestStore.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/** E5: a single examine check of a report compares the cube values by the rule's formula: A001 >= A002 fails at 10 vs 30 and passes at 40 vs 30. */
class ExamineCheckServiceImplTest {

    @Test
    void singleCheckComparesCubeValues() {
        ExamineFixture f = new ExamineFixture("TRE5EX");
        f.cell("A001", "10");
        f.cell("A002", "30");
        long tpl = save("eb_templateentity", "number", "TRE5T1", "name", "T1", "model", f.modelId).getLong("id");
        f.ruleOn(tpl, "TRE5R1");

        SingleExamineCheckRequest req = new SingleExamineCheckRequest();
        req.setModelId(f.modelId);
        req.setProcessTypeEnum(ProcessTypeEnum.values()[0]);
        req.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        ReportCheckRange range = new ReportCheckRange();
        range.setTemplateId(tpl);
        range.setDatasetId(f.datasetId);
        range.setReportProcessId(9_850_555L);
        range.setBizModelId(f.bizModelId);
        Map<String, Set<String>> cr = new LinkedHashMap<>();
        for (int i = 0; i < ExamineFixture.BASE.length; i += 2) {
            cr.put(ExamineFixture.BASE[i], new HashSet<>(Collections.singleton(ExamineFixture.BASE[i + 1])));
        }
        cr.put("Account", new HashSet<>(Arrays.asList("A001", "A002")));
        ReportRelation rel = new ReportRelation();
        rel.setDimNumbers(new String[]{"Account"});
        rel.addMemberRelation(new String[]{"A001"});
        rel.addMemberRelation(new String[]{"A002"});
        range.setCheckRangeList(new ArrayList<>(Collections.singletonList(new CheckRange(1, new HashMap<>(), cr, new ArrayList<>(Collections.singletonList(rel))))));
        req.setReportCheckRange(range);

        ExamineCheckReport failed = ExamineCheckServiceImpl.getInstance().singleCheck(req);
        assertNotNull(failed);
        assertEquals(ExamineCheckResultEnum.NoPass, failed.getExamineCheckResultEnum());

        f.cell("A001", "40");
        ExamineCheckReport passed = ExamineCheckServiceImpl.getInstance().singleCheck(req);
        assertEquals(ExamineCheckResultEnum.Pass, passed.getExamineCheckResultEnum());
    }
}
