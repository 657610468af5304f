package kd.epm.eb.business.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;

class CommitCheckTest {

    private static long template(String number, boolean readOnly) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
        t.set("number", number);
        t.set("name", number);
        t.set("isreadonly", readOnly);
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getLong("id");
    }

    private static ApproveBillRptTemp report(Long rptId, long template, long org, String name) {
        ApproveBillRptTemp r = new ApproveBillRptTemp();
        r.setRptId(rptId);
        r.setTempId(template);
        r.setOrgId(org);
        r.setTempName(name);
        r.setStatus("1");
        return r;
    }

    private static ApproveBillSubMitInfo submit(String button, ApproveBillRptTemp... reports) {
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setBtnKey(button);
        info.setRptTemps(new ArrayList<>(Arrays.asList(reports)));
        return info;
    }

    @Test
    void unsavedReadOnlyAndMixedOrgSubmissionsAreRefused() {
        long plan = template("CC_PLAN", false);
        long analysis = template("CC_ANALYSIS", true);
        CommitCheck check = new CommitCheck();

        OperationResult unsaved = new OperationResult();
        assertTrue(check.checkCommitRptTempNotValiad(submit("commit", report(null, plan, 1L, "Plan")), null, unsaved));
        assertTrue(unsaved.getMessage().contains("Plan"), unsaved.getMessage());

        OperationResult readOnly = new OperationResult();
        assertTrue(check.checkCommitRptTempNotValiad(submit("commit", report(11L, analysis, 1L, "Analysis")), null, readOnly));
        assertEquals(1, readOnly.getAllErrorInfo().size());

        OperationResult orgs = new OperationResult();
        assertTrue(check.checkCommitRptTempNotValiad(
                submit("commit", report(11L, plan, 1L, "A"), report(12L, plan, 2L, "B")), null, orgs));
        assertTrue(orgs.getMessage().contains("同一个组织"), orgs.getMessage());

        // read-only reports are dropped from a mixed submission before the other checks
        ApproveBillSubMitInfo mixed = submit("orgcommit", report(11L, plan, 1L, "A"), report(12L, analysis, 2L, "B"));
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", "CC_V2");
        SaveServiceHelper.save(new DynamicObject[]{model});
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(model.getLong("id"));
        dims.setOrgId(1L);
        mixed.setSubmitDims(dims);
        check.checkCommitRptTempNotValiad(mixed, null, new OperationResult());
        List<ApproveBillRptTemp> left = new ArrayList<>(mixed.getRptTemps());
        assertEquals(1, left.size());
        assertEquals(plan, (long) left.get(0).getTempId());
    }
}
