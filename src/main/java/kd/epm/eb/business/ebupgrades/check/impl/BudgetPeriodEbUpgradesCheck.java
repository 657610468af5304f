/*
 * Reads every requested model in a single epm_model query and builds one result per returned row,
 * saying whether the model's detail period goes down to month. When beforeCheck fails, null is
 * returned. Models not detailed to month get a suggestion that the upgrade switches their detail
 * period to month.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

/**
 * 预算周期升级检查，明细期间到月
 */
public class BudgetPeriodEbUpgradesCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (!beforeCheck(modelList))
        {
            return null;
        }
        List<EbUpgradeCheckResultPojo> checkResultPoJos = new ArrayList<>(16);
        // The number of results follows the rows found, not the input list: an id with no model
        // row gives no result, and an id listed twice still matches one row.
        DynamicObjectCollection models = QueryServiceHelper
                .query("epm_model",
                        "id, isdetailtomonth",
                        new QFilter[]{new QFilter("id", "in", modelList)});
        for(DynamicObject model : models)
        {
            long modelId = model.getLong("id");
            boolean isDetailToMonth = model.getBoolean("isdetailtomonth");
            String checkResult = ResManager.loadKDString("明细期间到月", "BudgetPeriodEbUpgradesCheck_0", "epm-eb-formplugin");
            String upgradeSuggest = ResManager.loadKDString("可直接升级", "BudgetPeriodEbUpgradesCheck_1", "epm-eb-formplugin");
            // A false flag covers the quarter and half-year cases; both share the same text.
            if (!isDetailToMonth)
            {
                checkResult = ResManager.loadKDString("明细期间到季度、半年", "BudgetPeriodEbUpgradesCheck_2", "epm-eb-formplugin");
                upgradeSuggest = ResManager.loadKDString("升级后，将自动切换明细期间为“月”",  "BudgetPeriodEbUpgradesCheck_3", "epm-eb-formplugin");
            }
            // This constructor takes no ignore flag, unlike the business-rule and data-collection
            // checks.
            checkResultPoJos.add(new EbUpgradeCheckResultPojo(checkResult, modelId, upgradeSuggest, EbUpgradeCheckItem.BUDGETPERIOD));
        }
        return checkResultPoJos;
    }
}
