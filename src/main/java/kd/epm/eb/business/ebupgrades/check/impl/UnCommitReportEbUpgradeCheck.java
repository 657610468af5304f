/*
 * For each model id, checks whether an eb_reportentity record of that model exists with a
 * reportstatus of UNWEAVE or WEAVING, and returns one check result per model in input order. If
 * such a record exists, the texts change to "report instances not yet submitted", with advice to
 * submit first or skip the step and upgrade only the multidimensional data, and ignoreOption
 * becomes true. The status filter is built once, and one QFBuilder is reused across all models.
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
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 是否存在未提交的费用预算表实例
 */
public class UnCommitReportEbUpgradeCheck implements EbUpgradeCheck {

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        // When beforeCheck rejects the list, null is returned instead of an empty list.
        if(!this.beforeCheck(modelList)){
            return null;
        }
        List<EbUpgradeCheckResultPojo> pojos = new ArrayList<>(modelList.size());
        // This builder is shared by every loop iteration and is cleared at the start of each one,
        // so each query holds only the status filter and the current model's filter.
        QFBuilder qfBuilder = new QFBuilder();
        List<String> statusEnumList = new ArrayList<>(2);
        statusEnumList.add(ReportStatusEnum.UNWEAVE.status());
        statusEnumList.add(ReportStatusEnum.WEAVING.status());
        // 未编制或编制中的报表实例
        QFilter status = new QFilter("reportstatus", "in", statusEnumList);
        for (Long aLong : modelList) {
            String result = ResManager.loadKDString("不存在未提交的费用预算表实例", "UnCommitReportEbUpgradeCheck_1", "epm-eb-formplugin");
            String suggest = ResManager.loadKDString("可直接升级", "UnCommitReportEbUpgradeCheck_2", "epm-eb-formplugin");
            Boolean ignoreOption = Boolean.FALSE;
            
            qfBuilder.clear();
            qfBuilder.add(status);
            QFilter qFilter = new QFilter("model", "=", aLong);
            qfBuilder.add(qFilter);
            // Only existence matters here, so no rows are loaded. One matching instance is enough
            // to flag the model.
            boolean exists = QueryServiceHelper.exists("eb_reportentity", qfBuilder.toArray());
            if (exists) {
                result = ResManager.loadKDString("费用预算表实例尚未提交", "UnCommitReportEbUpgradeCheck_3", "epm-eb-formplugin");
                suggest = ResManager.loadKDString("建议检查已编制的预算表的提交情况。提交审批完成后，再进行升级。或略过此步骤，仅升级多维数据", "UnCommitReportEbUpgradeCheck_4", "epm-eb-formplugin");
                // ignoreOption is a boxed Boolean here, and the literal true is autoboxed when
                // assigned.
                ignoreOption = true;
            }
            EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result,aLong,suggest, EbUpgradeCheckItem.UNCOMMITREPORT,ignoreOption);
            pojos.add(pojo);
        }
        return pojos;
    }
}
