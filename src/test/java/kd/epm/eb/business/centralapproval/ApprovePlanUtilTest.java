/*
 * Sets up small account and entity member trees with central schemes over them, then tests
 * ApprovePlanUtil. The first test computes which schemes overlap a given one and reports the
 * shared accounts and orgs. It then runs the existence check, status update, delete and id lookup
 * on the same data. The second test resolves workflow-role approvers for a bill whose reporter has
 * no superior.
 */
package kd.epm.eb.business.centralapproval;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralSchemeMutexInfo;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.RangeEnum;

class ApprovePlanUtilTest {

    /**
     * Creates a leaf member under parent, or at the root with parent id 0 when parent is null. A
     * parent that is still marked as a leaf is first flipped to non-leaf and saved again.
     */
    private static DynamicObject member(String entity, long model, String number, DynamicObject parent) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject(entity);
        m.set("model", model);
        m.set("number", number);
        m.set("name", number);
        m.set("parent", parent == null ? 0L : parent.getLong("id"));
        m.set("isleaf", true);
        // The flag is read from the passed object. A1 is flipped once, when A11 is added, and
        // adding A12 finds the flag already false on the same object and skips the save.
        if (parent != null && parent.getBoolean("isleaf")) {
            parent.set("isleaf", false);
            save(parent);
        }
        return save(m);
    }

    /**
     * Builds an enabled scheme with exactly one account row and one org row. The org is also used
     * as the collecting org.
     */
    private static long scheme(long model, String number, DynamicObject account, RangeEnum accountRange,
                               DynamicObject org, RangeEnum orgRange) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("eb_centralscheme");
        s.set("model", model);
        s.set("number", number);
        s.set("name", "Scheme " + number);
        s.set("status", true);
        DynamicObject acc = s.getDynamicObjectCollection("entryentity1").addNew();
        acc.set("accountnumber", account);
        acc.set("accountscope", accountRange.getIndex());
        DynamicObject orgRow = s.getDynamicObjectCollection("entryentity2").addNew();
        orgRow.set("entitynumber1", org);
        orgRow.set("orgscope", orgRange.getIndex());
        orgRow.set("collectorg", org);
        return save(s).getLong("id");
    }

    @Test
    void schemesOverlappingInAccountsAndDetailOrgsAreMutuallyExclusive() {
        DynamicObject model = save(BusinessDataServiceHelper.newDynamicObject("epm_model"));
        long m = model.getLong("id");
        // Entity gets dseq 1 and Account gets dseq 2.
        for (String[] d : new String[][]{{"Entity", "1"}, {"Account", "2"}}) {
            DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
            dim.set("model", m);
            dim.set("number", d[0]);
            dim.set("dseq", Integer.parseInt(d[1]));
            save(dim);
        }
        DynamicObject accRoot = member("epm_accountmembertree", m, "Account", null);
        DynamicObject a1 = member("epm_accountmembertree", m, "A1", accRoot);
        DynamicObject a11 = member("epm_accountmembertree", m, "A11", a1);
        DynamicObject a12 = member("epm_accountmembertree", m, "A12", a1);
        DynamicObject orgRoot = member("epm_entitymembertree", m, "Entity", null);
        DynamicObject e1 = member("epm_entitymembertree", m, "E1", orgRoot);
        DynamicObject e11 = member("epm_entitymembertree", m, "E11", e1);
        member("epm_entitymembertree", m, "E12", e1);
        DynamicObject e2 = member("epm_entitymembertree", m, "E2", orgRoot);

        // S1 uses A1, the parent of A11 and A12, with ALL, and org E1. S2 sits on A11 and E11, the
        // child of E1. S3 sits on A12 but on org E2, a sibling of E1.
        long s1 = scheme(m, "S1", a1, RangeEnum.ALL, e1, RangeEnum.ONLY);
        long s2 = scheme(m, "S2", a11, RangeEnum.ONLY, e11, RangeEnum.ONLY);
        long s3 = scheme(m, "S3", a12, RangeEnum.ONLY, e2, RangeEnum.ONLY);
        ApprovePlanUtil util = ApprovePlanUtil.getInstance();

        Map<Long, CentralSchemeMutexInfo> mutex = util.getCentralSchemeMutexInfo(Collections.singleton(s1),
                new HashSet<>(Arrays.asList(s2, s3)));

        // Only S2 is reported, with the overlap narrowed to A11 and E11. S3 shares account A12 but
        // its org E2 is not under E1.
        assertEquals(Collections.singleton(s2), mutex.keySet());
        assertEquals(Collections.singleton(a11.getLong("id")), mutex.get(s2).getAccounts());
        assertEquals(Collections.singleton(e11.getLong("id")), mutex.get(s2).getEntities());

        // Passing S2's own id as the last argument makes the check false for S2's number, while
        // null finds it.
        assertTrue(util.exist(m, "number", "S2", null));
        assertFalse(util.exist(m, "number", "S2", s2));
        util.updateStatus(false, Arrays.asList(s2, s3));
        assertFalse(BusinessDataServiceHelper.loadSingle(s3, "eb_centralscheme").getBoolean("status"));
        // After the delete, S3's number no longer exists, and a lookup of all three ids returns
        // only the two remaining schemes.
        util.deleteSchemes(Collections.singletonList(s3));
        assertFalse(util.exist(m, "number", "S3", null));
        assertEquals(2, util.getCentralSchemesById(Arrays.asList(s1, s2, s3), false).size());
    }

    @Test
    void aSuperiorRoleEntryGivesNoApproverWhenTheReporterHasNoSuperior() {
        DynamicObject org = save("bos_org", "number", "APU-O1", "name", "APU-O1");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "APU-U1");
        DynamicObject job = user.getDynamicObjectCollection("entryentity").addNew();
        job.set("dpt", org);
        job.set("ispartjob", false);
        save(user);
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        DynamicObject entry = role.getDynamicObjectCollection("roleentry").addNew();
        entry.set("org", org);
        // The role entry resolves approvers through the reporter's superior in this org. The user
        // holds a main job there but has no superior set.
        entry.set("alternatetype", "superior");
        save(role);
        ApproveBill bill = new ApproveBill(0L, "APU", "APU-1");
        ApproveBillEntry reporter = new ApproveBillEntry();
        reporter.setReporter(user.getLong("id"));
        bill.setApproveBillEntries(Collections.singletonList(reporter));
        ApproverDto byRole = new ApproverDto();
        byRole.setAuditortype(ApproverTypeEnum.WORKFLOW_ROLE.getValue());
        byRole.setWfrole(role.getLong("id"));

        // The expected outcome when no superior exists is an empty list, not an error.
        assertTrue(ApprovePlanUtil.getInstance().getApprovers(ApproverTypeEnum.WORKFLOW_ROLE, Collections.singletonList(byRole), bill).isEmpty());
    }
}
