/*
 * Sets up six approval bills in one model with different creators, statuses, workflow history and
 * running workflows, grants the user rights on that model, then checks which ids each query-type
 * and tab-type filter from ApproveBillFilterFactory selects. Every bill created is remembered in
 * billIds, and each query is limited to those ids, so bills saved elsewhere never enter the
 * results. The current user is switched to OTHER while the workflows start and back to USER before
 * the filters run. The saved user is restored after the test.
 */
package kd.epm.eb.business.approveBill.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.service.impl.WorkflowEngine;

class ApproveBillFilterFactoryTest {

    /**
     * User and model ids are fixed numbers; the second model used below is MODEL + 1.
     */
    private static final long USER = 8_510_001L;
    private static final long OTHER = 8_510_002L;
    private static final long MODEL = 8_510_100L;
    /**
     * Read when the test instance is built, before the test switches the user, so restoreUser can
     * return the context to it.
     */
    private final long savedUser = RequestContext.get().getCurrUserId();
    private final List<String> billIds = new ArrayList<>();
    /**
     * Bill ids are stored at indexes 1 to 6, so bills(...) can name them by the same numbers the
     * assertions use.
     */
    private final long[] b = new long[7];

    @AfterEach
    void restoreUser() {
        RequestContext.get().setCurrUserId(savedUser);
    }

    /**
     * Saves a bill in MODEL with the given creator and status, and adds its id as a string to
     * billIds, which both getQFilter and the id limit in apply receive. Returns the id as a long.
     */
    private long bill(long creator, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        bill.set("createrid", creator);
        bill.set("billstatus", status);
        bill.set("model", MODEL);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        billIds.add(bill.getString("id"));
        return bill.getLong("id");
    }

    /**
     * Writes one workflow history comment keyed by the bill id as a string. Callers set either the
     * result number or the decision type and pass null for the other.
     */
    private static void history(long bill, long user, String result, String decision) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("wf_hicomment");
        c.set("businesskey", String.valueOf(bill));
        c.set("userid", user);
        c.set("resultnumber", result);
        c.set("decisiontype", decision);
        SaveServiceHelper.save(new DynamicObject[]{c});
    }

    /**
     * Builds the factory filter for the query type, tab type and model, combines it with the
     * billIds limit, and collects the ids that match both.
     */
    private Set<Long> apply(String qryType, String tabType, long model) {
        QFilter filter = ApproveBillFilterFactory.getInstance(qryType, tabType).getQFilter(model, billIds);
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("eb_approvebill", "id", new QFilter[]{filter, new QFilter("id", "in", billIds)})
                .forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    private Set<Long> bills(int... idx) {
        Set<Long> set = new HashSet<>();
        for (int i : idx) {
            set.add(b[i]);
        }
        return set;
    }

    @Test
    void eachListTabShowsTheBillsOfTheUsersPart() {
        b[1] = bill(USER, "B");                  // submitted locally by the user
        b[2] = bill(OTHER, "B");                 // submitted by the user in the workflow
        history(b[2], USER, "submit", null);
        b[3] = bill(OTHER, "C");                 // approved by the user in the workflow
        history(b[3], USER, null, "approve");
        b[4] = bill(OTHER, "B");                 // waiting for the user in the workflow
        history(b[4], OTHER, "submit", null);
        b[5] = bill(OTHER, "B");                 // submitted locally by another user
        b[6] = bill(OTHER, "D");                 // rejected, still waiting for the user
        history(b[6], OTHER, "submit", null);
        // A single user-task node with USER as its only participant, so bills 4 and 6, triggered
        // under this process, wait for USER.
        WFFlowElement node = new WFFlowElement("audit1", "Audit", "UserTask");
        node.getParticipants().add(USER);
        WorkflowEngine.get().deploy("eb_approvebill", "v6submit", Collections.singletonList(node));
        // The workflows are triggered as OTHER, the creator of bills 4 and 6.
        RequestContext.get().setCurrUserId(OTHER);
        WorkflowEngine.get().trigger(String.valueOf(b[4]), "v6submit", "eb_approvebill", null);
        WorkflowEngine.get().trigger(String.valueOf(b[6]), "v6submit", "eb_approvebill", null);
        // The permission entry gives USER rights on MODEL. MODEL + 1 is saved as a model with no
        // such entry, which the last filter check relies on.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
        perm.set("model", MODEL);
        perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", USER);
        SaveServiceHelper.save(new DynamicObject[]{perm});
        DynamicObject otherModel = BusinessDataServiceHelper.newDynamicObject("epm_model");
        otherModel.set("id", MODEL + 1);
        otherModel.set("number", "V6_OTHER");
        SaveServiceHelper.save(new DynamicObject[]{otherModel});
        RequestContext.get().setCurrUserId(USER);

        // On the submit tabs, all and processed give bill 1 (the user's own) and bill 2 (the
        // user's submit history); pending keeps only bill 1.
        assertEquals(bills(1, 2), apply("submit", "all", MODEL));
        assertEquals(bills(1, 2), apply("submit", "processed", MODEL));
        assertEquals(bills(1), apply("submit", "pending", MODEL));
        assertEquals(bills(3), apply("audit", "processed", MODEL));
        // Audit pending gives bills 1, 4 and 5; audit all gives 1, 3, 4, 5 and 6.
        assertEquals(bills(1, 4, 5), apply("audit", "pending", MODEL));
        assertEquals(bills(1, 3, 4, 5, 6), apply("audit", "all", MODEL));
        // For unlimited, all returns every bill, pending gives 1, 4, 5 and 6, and processed gives
        // 1, 2 and 3, so bill 1 falls in both.
        assertEquals(bills(1, 2, 3, 4, 5, 6), apply("unlimited", "all", MODEL));
        assertEquals(bills(1, 4, 5, 6), apply("unlimited", "pending", MODEL));
        assertEquals(bills(1, 2, 3), apply("unlimited", "processed", MODEL));
        // without managing the model, bills submitted locally are not the user's to process
        assertEquals(bills(4, 6), apply("unlimited", "pending", MODEL + 1));
        // An unknown tab type yields no filter object at all, rather than an empty filter.
        assertNull(ApproveBillFilterFactory.getInstance("unlimited", "none"));
    }
}
