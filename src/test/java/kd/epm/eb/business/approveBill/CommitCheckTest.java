/*
 * Tests the pre-submit check for report submissions. checkCommitRptTempNotValiad returns true when
 * it refuses a submission and writes the reason into the OperationResult passed in. The cases
 * cover unsaved reports, read-only templates, mixed organisations, a parent whose child reports
 * are not all submitted, and a report already submitted through its bill. The mixed case also
 * shows read-only reports being removed from the submission's own list.
 */
package kd.epm.eb.business.approveBill;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;

class CommitCheckTest {

    /**
     * Saves a template; isreadonly is the flag the read-only cases depend on.
     */
    private static long template(String number, boolean readOnly) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
        t.set("number", number);
        t.set("name", number);
        t.set("isreadonly", readOnly);
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getLong("id");
    }

    /**
     * Builds a report in status 7; a null rptId gives a report with no saved id.
     */
    private static ApproveBillRptTemp report(Long rptId, long template, long org, String name) {
        ApproveBillRptTemp r = new ApproveBillRptTemp();
        r.setRptId(rptId);
        r.setTempId(template);
        r.setOrgId(org);
        r.setTempName(name);
        r.setStatus("7");
        return r;
    }

    /**
     * The report list is a mutable ArrayList because the check may remove entries from it.
     */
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
        // A report with no id is refused, and the message names its template, Plan.
        assertTrue(check.checkCommitRptTempNotValiad(submit("commit", report(null, plan, 1L, "Plan")), null, unsaved));
        assertTrue(unsaved.getMessage().contains("Plan"), unsaved.getMessage());

        OperationResult readOnly = new OperationResult();
        // One error here; the next case checks that two reports on the same read-only template
        // still give a single error.
        assertTrue(check.checkCommitRptTempNotValiad(submit("commit", report(11L, analysis, 1L, "Analysis")), null, readOnly));
        assertEquals(1, readOnly.getAllErrorInfo().size());

        // two reports on one read-only template are still all read-only
        OperationResult sameReadOnly = new OperationResult();
        assertTrue(check.checkCommitRptTempNotValiad(
                submit("commit", report(11L, analysis, 1L, "A"), report(12L, analysis, 1L, "B")), null, sameReadOnly));
        assertEquals(1, sameReadOnly.getAllErrorInfo().size());

        OperationResult orgs = new OperationResult();
        // Same template on organisations 1 and 2 is refused with the message asking for a single
        // organisation.
        assertTrue(check.checkCommitRptTempNotValiad(
                submit("commit", report(11L, plan, 1L, "A"), report(12L, plan, 2L, "B")), null, orgs));
        assertTrue(orgs.getMessage().contains("同一个组织"), orgs.getMessage());

        // read-only reports are dropped from a mixed submission before the other checks
        ApproveBillSubMitInfo mixed = submit("orgcommit", report(11L, plan, 1L, "A"), report(12L, analysis, 2L, "B"));
        // The mixed case needs submit dimensions with a saved model and organisation 1. Its return
        // value is not asserted, only the list left behind.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", "CC_V2");
        SaveServiceHelper.save(new DynamicObject[]{model});
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(model.getLong("id"));
        dims.setOrgId(1L);
        mixed.setSubmitDims(dims);
        check.checkCommitRptTempNotValiad(mixed, null, new OperationResult());
        // Only the plan report remains, so the read-only one was removed from the submission
        // itself.
        List<ApproveBillRptTemp> left = new ArrayList<>(mixed.getRptTemps());
        assertEquals(1, left.size());
        assertEquals(plan, (long) left.get(0).getTempId());
    }

    @Test
    void aParentOrgIsBlockedWhileAChildReportOfTheTaskIsUnsubmitted() {
        long model = save("epm_model", "number", "CC_V2C", "name", "CC_V2C").getLong("id");
        save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        // The parent is at the root, parent 0, and both children point to it.
        long parent = save("epm_entitymembertree", "model", model, "number", "CCP", "name", "Parent", "parent", 0L).getLong("id");
        // The task list has commitcheck set, and the submitted report is tied to it through
        // setTaskListId below.
        long task = save("eb_tasklist", "model", model, "commitcheck", true).getLong("id");
        DynamicObject[] childReports = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            long child = save("epm_entitymembertree", "model", model, "number", "CCC" + i, "name", "C" + i, "parent", parent).getLong("id");
            // Child 0's report is in status 3 and child 1's in status 0, so one child report is
            // still unsubmitted.
            childReports[i] = save("eb_reportprocess", "model", model, "entity", child, "task", task, "status", i == 0 ? "3" : "0");
        }
        ApproveBillRptTemp own = report(21L, template("CC_TASK", false), parent, "Plan");
        own.setTaskListId(task);
        ApproveBillSubMitInfo info = submit("commit", own);
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(model);
        dims.setOrgId(parent);
        dims.setViewId(0L);
        info.setSubmitDims(dims);
        CommitCheck check = new CommitCheck();

        OperationResult blocked = new OperationResult();
        assertTrue(check.checkCommitRptTempNotValiad(info, null, blocked));
        // Refused with the message that a subordinate organisation has unsubmitted reports.
        assertTrue(blocked.getMessage().contains("下级组织存在未提交报表"), blocked.getMessage());

        // With child 1 also in status 3, no child report is unsubmitted, so the same submission
        // must now pass.
        childReports[1].set("status", "3");
        SaveServiceHelper.save(new DynamicObject[]{childReports[1]});
        OperationResult passed = new OperationResult();
        assertFalse(check.checkCommitRptTempNotValiad(info, null, passed), passed.getMessage());
    }

    @Test
    void aReportSubmittedThroughItsBillIsRefusedAsSubmitted() {
        long model = save("epm_model", "number", "CC_V3", "name", "CC_V3").getLong("id");
        // Report of entity 31 and template 41; the bill below lists the same organisation and
        // template.
        long rpt = save("eb_reportprocess", "model", model, "entity", 31L, "template", 41L, "status", "7").getLong("id");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        bill.set("billstatus", "A");
        bill.set("modelid", model);
        bill.set("eborgid", 31L);
        bill.getDynamicObjectCollection("entryentity").addNew().set("tempid", 41L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Submitting the bill through the submit helper is expected to change the report's status.
        ApproveBillSubmitHelper.getInstance().submitApproveBill("eb", "eb_approvebill", Collections.singleton(bill.getLong("id")), OperateOption.create());

        ApproveBillRptTemp own = report(rpt, 41L, 31L, "Plan");
        // The report carries the status reloaded after the bill submit, so the check sees what
        // that submit wrote.
        own.setStatus(BusinessDataServiceHelper.loadSingle(rpt, "eb_reportprocess").getString("status"));
        ApproveBillSubMitInfo info = submit("commit", own);
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(model);
        info.setSubmitDims(dims);
        OperationResult result = new OperationResult();
        assertTrue(new CommitCheck().checkCommitRptTempNotValiad(info, null, result));
        // Refused with the message that the report is already submitted or completed.
        assertTrue(result.getMessage().contains("已提交或已完成"), result.getMessage());
    }
}
