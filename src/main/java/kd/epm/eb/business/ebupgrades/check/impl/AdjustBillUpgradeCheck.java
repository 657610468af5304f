/*
 * Produces one result per model id. The texts depend on whether any eb_adjustbill record has that
 * model in its model field: models with such bills get the "used" texts and ignoreOption TRUE, and
 * all others get the "not used" texts and FALSE.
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
 * Adjustment bills: a model with adjustment bills keeps them in the old structure, so the user is
 * told and may skip the item.
 */
public class AdjustBillUpgradeCheck implements EbUpgradeCheck {

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        // beforeCheck fails on a null or empty list and on any null or zero id, and then null is
        // returned instead of an empty list, so callers must handle null.
        if (!beforeCheck(modelList)) {
            return null;
        }
        List<EbUpgradeCheckResultPojo> pojos = new ArrayList<>(modelList.size());
        for (Long modelId : modelList) {
            // The no-bill texts are the defaults, and they are replaced only when the query below
            // finds a bill.
            String result = ResManager.loadKDString("未使用调整调剂单", "AdjustBillUpgradeCheck_1", "epm-eb-formplugin");
            String suggest = ResManager.loadKDString("可直接升级", "AdjustBillUpgradeCheck_2", "epm-eb-formplugin");
            Boolean ignoreOption = Boolean.FALSE;
            // This runs one exists query per model, so three models mean three queries.
            if (QueryServiceHelper.exists("eb_adjustbill", new QFilter("model", "=", modelId).toArray())) {
                result = ResManager.loadKDString("使用了调整调剂单", "AdjustBillUpgradeCheck_3", "epm-eb-formplugin");
                suggest = ResManager.loadKDString("调整调剂单不随升级转换，可略过此步骤", "AdjustBillUpgradeCheck_4", "epm-eb-formplugin");
                ignoreOption = Boolean.TRUE;
            }
            // Results follow modelList order, and a repeated id gives a repeated result.
            pojos.add(new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.ADJUSTBILL, ignoreOption));
        }
        return pojos;
    }
}
