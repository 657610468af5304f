/*
 * Saves rows into the tables each check reads, then runs
 * UpgradeCheckUtil.getInstance(item).upgradeCheck over lists of model ids. It checks each model's
 * id, ignore option, check result, suggestion and item. It covers uncommitted reports, budget
 * period detail, business rules and template period use, and expects null for an empty list or one
 * containing 0.
 */
package kd.epm.eb.business.ebupgrades.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

/** The pre-upgrade checks give one result per model from the stored data. */
class UpgradeCheckUtilTest {

    /**
     * keyValues alternate field name and value, so its length must be even; unlike TestStore.save,
     * nothing is returned.
     */
    private static void save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Test
    void uncommittedReportsFlagOnlyTheirModel() {
        // Model 8101 has a report in status B, 8102 one in status C.
        save("eb_reportentity", "model", 8101L, "reportstatus", "B");
        save("eb_reportentity", "model", 8102L, "reportstatus", "C");

        List<EbUpgradeCheckResultPojo> results = UpgradeCheckUtil.getInstance(EbUpgradeCheckItem.UNCOMMITREPORT)
                .upgradeCheck(Arrays.asList(8101L, 8102L));

        // One result per model, in the order the ids were passed.
        assertEquals(2, results.size());
        assertEquals(Long.valueOf(8101L), results.get(0).getModelId());
        // Only 8101, with the status B report, gets the ignore option and that check result text.
        assertEquals(Boolean.TRUE, results.get(0).getIgnoreOption());
        assertEquals("费用预算表实例尚未提交", results.get(0).getCheckResult());
        assertEquals(Long.valueOf(8102L), results.get(1).getModelId());
        assertEquals(Boolean.FALSE, results.get(1).getIgnoreOption());
        assertEquals("可直接升级", results.get(1).getUpgradeSuggest());
        assertEquals(EbUpgradeCheckItem.UNCOMMITREPORT, results.get(1).getCheckItem());
    }

    @Test
    void otherItemsReadTheirOwnDataAndRejectEmptyModelLists() {
        // isdetailtomonth false is the case for which this suggestion text is expected.
        save("epm_model", "id", 8111L, "number", "UPG1", "isdetailtomonth", Boolean.FALSE);
        List<EbUpgradeCheckResultPojo> period = UpgradeCheckUtil.getInstance(EbUpgradeCheckItem.BUDGETPERIOD)
                .upgradeCheck(Collections.singletonList(8111L));
        assertEquals(1, period.size());
        assertEquals("升级后，将自动切换明细期间为“月”", period.get(0).getUpgradeSuggest());

        save("eb_bizruleentity", "model", 8112L, "number", "R1");
        List<EbUpgradeCheckResultPojo> rules = UpgradeCheckUtil.getInstance(EbUpgradeCheckItem.BIZRULE)
                .upgradeCheck(Arrays.asList(8112L, 8113L));
        assertEquals("使用了费用预算业务规则", rules.get(0).getCheckResult());
        assertEquals("未使用费用预算业务规则", rules.get(1).getCheckResult());

        // One template of model 8114 has an empty varbaseforeb and the other a year entry; the
        // model gets the ignore option.
        save("eb_templateentity_bg", "model", 8114L, "varbaseforeb", "");
        save("eb_templateentity_bg", "model", 8114L, "varbaseforeb", "{\"year\":1}");
        assertEquals(Boolean.TRUE, UpgradeCheckUtil.getInstance(EbUpgradeCheckItem.TEMPLATEUSEPERIOD)
                .upgradeCheck(Collections.singletonList(8114L)).get(0).getIgnoreOption());

        // An empty list gives null, and so does a list that includes id 0.
        assertNull(UpgradeCheckUtil.getInstance(EbUpgradeCheckItem.DATACOLLECTION).upgradeCheck(Collections.<Long>emptyList()));
        assertNull(UpgradeCheckUtil.getInstance(EbUpgradeCheckItem.ADJUSTBILL).upgradeCheck(Arrays.asList(8115L, 0L)));
    }
}
