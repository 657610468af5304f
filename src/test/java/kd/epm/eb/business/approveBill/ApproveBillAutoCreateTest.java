/*
 * Tests automatic creation of approve bills from one submission. Reports are grouped by the
 * approval type whose entry lists their template, and reports whose template no type lists go to
 * the default approval type. Each group is saved as one bill that carries the submission's
 * organisation and note and a number from the code rule seeded here.
 */
package kd.epm.eb.business.approveBill;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;

class ApproveBillAutoCreateTest {

    /**
     * Builds a submitted report; the task list id and report id are derived, so template 8_640_101
     * gets report id 8_641_101.
     */
    private static ApproveBillRptTemp report(long template, long subTask) {
        ApproveBillRptTemp t = new ApproveBillRptTemp();
        t.setTempId(template);
        t.setSubTaskId(subTask);
        t.setTaskListId(subTask + 1);
        t.setRptId(template + 1000);
        return t;
    }

    @Test
    void submittedReportsAreSplitIntoBillsByTheirApprovalTypes() {
        long model = save("epm_model", "number", "ABC_V1", "name", "ABC_V1").getLong("id");
        save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1);
        long org = save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1").getLong("id");
        long bizModel = 8_640_001L;
        // Code rule for eb_approvebill with prefix AB, which the bill numbers are checked against.
        save("bos_coderule", "bizobject", "eb_approvebill", "prefix", "AB", "seqlength", 4, "currentseq", 0L);
        // Capex approval type of this model and business model. Its single entry lists template
        // 8_640_101, so only that report should land in its bill.
        DynamicObject capex = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
        capex.set("model", model);
        capex.set("bizmodel", bizModel);
        capex.set("status", "1");
        capex.set("number", "CAPEX");
        capex.set("name", "Capex");
        capex.set("audit_type", "0");
        capex.set("curdataversion", 1L);
        DynamicObject row = capex.getDynamicObjectCollection("entryentity").addNew();
        row.set("template", 8_640_101L);
        row.set("templatetype", "0");
        row.set("dataversion", 1L);
        row.set("audittype", "0");
        // The Capex bill is looked up by this id below.
        long capexId = save(capex).getLong("id");

        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(model);
        dims.setBizModelId(bizModel);
        dims.setOrgId(org);
        dims.setViewId(0L);
        dims.setYearPeriodId(11L);
        dims.setVersionId(12L);
        dims.setDataTypeId(13L);
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setSubmitDims(dims);
        info.setApproveNote("please approve");
        // Three reports of sub-task 7; only the first template is listed by Capex.
        info.setRptTemps(new ArrayList<>(Arrays.asList(report(8_640_101L, 7L), report(8_640_102L, 7L), report(8_640_103L, 7L))));

        Object[] saved = new ApproveBillAutoCreate().createApproveBillAuto(info);

        // One bill for Capex and one for the default type.
        assertEquals(2, saved.length);
        Map<Long, Set<Long>> templatesByType = new HashMap<>();
        List<String> numbers = new ArrayList<>();
        for (Object o : saved) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(((DynamicObject) o).getPkValue(), "eb_approvebill");
            // Each saved bill starts in status A with the submission's organisation and note.
            assertEquals("A", bill.getString("billstatus"));
            assertEquals(org, bill.getLong("eborgid"));
            assertEquals("please approve", bill.getString("approveinfo"));
            numbers.add(bill.getString("billno"));
            Set<Long> templates = new HashSet<>();
            bill.getDynamicObjectCollection("entryentity").forEach(e -> templates.add(e.getLong("tempid")));
            templatesByType.put(bill.getLong("approvetype"), templates);
        }
        // Two distinct numbers, both carrying the AB prefix from the code rule.
        assertEquals(2, new HashSet<>(numbers).size());
        assertTrue(numbers.get(0).startsWith("AB") && numbers.get(1).startsWith("AB"), numbers.toString());
        assertEquals(new HashSet<>(Arrays.asList(8_640_101L)), templatesByType.get(capexId));
        // The two unlisted templates share the default approval type's bill.
        Long defaultType = ApproveTypeUtils.getInstance().getDefaultApproveType();
        assertEquals(new HashSet<>(Arrays.asList(8_640_102L, 8_640_103L)), templatesByType.get(defaultType));
    }
}
