/*
 * Produces one result per model id. A model gets the "in process" texts and ignoreOption TRUE when
 * any eb_approvebill record has that model and billstatus "B". Every other model gets the "none in
 * process" texts and FALSE.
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
 * Report approval: a model with approval bills in process should finish them before upgrading; the user
 * may skip the item.
 */
public class AuditReportEbUpgradeCheck implements EbUpgradeCheck {

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (!beforeCheck(modelList)) {
            // When beforeCheck fails (null or empty list, or a null or zero id), null is returned,
            // not an empty list.
            return null;
        }
        List<EbUpgradeCheckResultPojo> pojos = new ArrayList<>(modelList.size());
        for (Long modelId : modelList) {
            // These are the defaults for a model with no matching bill. The branch below
            // overwrites both texts when a bill is found.
            String result = ResManager.loadKDString("不存在审批中的预算报表", "AuditReportEbUpgradeCheck_1", "epm-eb-formplugin");
            String suggest = ResManager.loadKDString("可直接升级", "AuditReportEbUpgradeCheck_2", "epm-eb-formplugin");
            Boolean ignoreOption = Boolean.FALSE;
            // Both conditions are joined with and, so a bill of the model in any other status does
            // not count.
            if (QueryServiceHelper.exists("eb_approvebill", new QFilter("model", "=", modelId).and(new QFilter("billstatus", "=", "B")).toArray())) {
                result = ResManager.loadKDString("存在审批中的预算报表", "AuditReportEbUpgradeCheck_3", "epm-eb-formplugin");
                suggest = ResManager.loadKDString("建议审批完成后再升级，或略过此步骤", "AuditReportEbUpgradeCheck_4", "epm-eb-formplugin");
                ignoreOption = Boolean.TRUE;
            }
            // The list order matches modelList order, one entry per id.
            pojos.add(new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.AUDITREPORT, ignoreOption));
        }
        return pojos;
    }
}
