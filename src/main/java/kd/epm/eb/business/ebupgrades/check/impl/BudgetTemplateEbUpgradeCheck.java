/*
 * For each model, checks whether a budget template has whole-table read-only set, and reports that
 * the upgrade drops both that setting and the split between compiling and querying templates. One
 * filter builder and one read-only filter are reused for every model. When beforeCheck fails, null
 * is returned.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * @Description 预算模板
 */
public class BudgetTemplateEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (beforeCheck(modelList))
        {
            // One result per input id, in input order.
            List<EbUpgradeCheckResultPojo> checkResultPojos = new ArrayList<>(modelList.size());
            QFBuilder qfBuilder = new QFBuilder();
            // The read-only flag is compared with the string "1", and the filter is built once
            // outside the loop.
            QFilter readOnly = new QFilter("isonlyread", "=", "1");
            for (Long modelId : modelList)
            {
                String result = ResManager.loadKDString("不存在整表只读为“是”的预算模板", "BudgetTemplateEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "BudgetTemplateEbUpgradeCheck_2", "epm-eb-formplugin");
                // The builder is shared by all iterations; without clear() the previous model's
                // filter would stay in it and be sent again with the next model's filter.
                qfBuilder.clear();
                qfBuilder.add(readOnly);
                QFilter qFilter = new QFilter("model", "=", modelId);
                qfBuilder.add(qFilter);
                boolean exists = QueryServiceHelper.exists("eb_templateentity_bg", qfBuilder.toArray());
                // A match changes only the texts; no ignore flag is passed for this item.
                if (exists) {
                    result = ResManager.loadKDString("存在整表只读为“是”的预算模板", "BudgetTemplateEbUpgradeCheck_3", "epm-eb-formplugin");
                    suggest = ResManager.loadKDString("升级后模板不区分编制和查询，整表只读也同时取消", "BudgetTemplateEbUpgradeCheck_4", "epm-eb-formplugin");
                }
                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.BUDGETTEMPLATE);
                checkResultPojos.add(pojo);
            }
            return checkResultPojos;
        }
        return null;
    }
}
