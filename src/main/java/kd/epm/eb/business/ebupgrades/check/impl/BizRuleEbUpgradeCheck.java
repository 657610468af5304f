/*
 * For each model id, checks whether any business-rule entity row refers to the model and builds
 * one result holding a message, a suggestion and an ignore flag. The interface's beforeCheck gates
 * the whole run, and null is returned instead of a list when it fails.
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

/**
 * @Description 费用预算业务规则
 */
public class BizRuleEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (beforeCheck(modelList))
        {
            // One result is produced per input id, in input order, so duplicate ids give duplicate
            // results.
            List<EbUpgradeCheckResultPojo> pojos = new ArrayList<>(modelList.size());
            for(Long modelId : modelList)
            {
                // The "not used, can upgrade directly" texts and a false flag are the defaults,
                // replaced only when a matching row exists.
                String result = ResManager.loadKDString("未使用费用预算业务规则", "BizRuleEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "BizRuleEbUpgradeCheck_2", "epm-eb-formplugin");
                Boolean ignoreOption = Boolean.FALSE;
                QFilter qFilter = new QFilter("model", "=", modelId);
                // One exists query is run per model, filtered only by the model field.
                boolean exists = QueryServiceHelper.exists("eb_bizruleentity", qFilter.toArray());
                if(exists){
                    result = ResManager.loadKDString("使用了费用预算业务规则",  "BizRuleEbUpgradeCheck_3", "epm-eb-formplugin");
                    suggest = ResManager.loadKDString("升级程序尚未完善，请稍后再进行升级",  "BizRuleEbUpgradeCheck_4", "epm-eb-formplugin");
                    // The flag turns true only on this branch, together with the suggestion to
                    // wait before upgrading.
                    ignoreOption = Boolean.TRUE;
                }
                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.BIZRULE, ignoreOption);
                pojos.add(pojo);
            }
            return pojos;
        }
        return null;
    }
}
