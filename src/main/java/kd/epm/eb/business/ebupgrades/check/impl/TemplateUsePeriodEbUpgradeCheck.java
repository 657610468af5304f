/*
 * For each model id, checks whether any budget template entity row of that model has a non-empty
 * varbaseforeb value, and returns one check result per model in input order. A model with such a
 * row gets the "template uses the fiscal-year variable" result, a suggestion to wait before
 * upgrading, and ignoreOption true. Every other model keeps the "can upgrade directly" texts with
 * ignoreOption false.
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
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算模板是否使用了[财年变量]
 */
public class TemplateUsePeriodEbUpgradeCheck implements EbUpgradeCheck {


    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        // When beforeCheck rejects the list, null is returned rather than an empty list, so
        // callers must handle null.
        if(!this.beforeCheck(modelList)){
            return null;
        }
        List<EbUpgradeCheckResultPojo> checkResultPojos = new ArrayList<>(modelList.size());

        for (Long aLong : modelList) {
            // These defaults describe the no-variable case and are replaced only when a matching
            // row is found.
            String result = ResManager.loadKDString("模板中不存在财年变量", "TemplateUsePeriodEbUpgradeCheck_1", "epm-eb-formplugin");
            String suggest = ResManager.loadKDString("可直接升级", "TemplateUsePeriodEbUpgradeCheck_2", "epm-eb-formplugin");
            boolean ignoreOption = Boolean.FALSE;
            // Runs one query per model and fetches only the varbaseforeb field of that model's
            // template entity rows.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity_bg", "varbaseforeb",
                    new QFilter("model", "=", aLong).toArray());
            if (CollectionUtils.isNotEmpty(query)) {
                for (DynamicObject dynamicObject : query) {
                    String varBase = dynamicObject.getString("varbaseforeb");
                    // One non-empty value is enough to flag the model, so the loop stops there.
                    // For example, with rows "", "", "X", the model is flagged at the third row.
                    if (StringUtils.isNotEmpty(varBase)) {
                        result = ResManager.loadKDString("预算模板中使用了财年变量", "TemplateUsePeriodEbUpgradeCheck_3", "epm-eb-formplugin");
                        suggest = ResManager.loadKDString("升级程序尚未完善，请稍后再进行升级", "TemplateUsePeriodEbUpgradeCheck_4", "epm-eb-formplugin");
                        ignoreOption = Boolean.TRUE;
                        break;
                    }
                }
            }
            // The result carries the model id and the TEMPLATEUSEPERIOD item, so each model
            // contributes exactly one entry.
            EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, aLong,
                    suggest, EbUpgradeCheckItem.TEMPLATEUSEPERIOD, ignoreOption);
            checkResultPojos.add(pojo);
        }
        return checkResultPojos;
    }
}
