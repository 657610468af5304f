/*
 * Collects the internal-company member numbers of all requested models in one query, leaving out
 * ICNone. In a second pass over the input ids it asks the OLAP helper whether cube data exists for
 * any of those members. Models with such data are reported as not supported for upgrade; the
 * others can upgrade directly. memberMap, filled by the first pass, is read by the second. When
 * beforeCheck fails, null is returned.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

/**
 * @Description 往来单位
 */
public class InternalCompanyEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if(!beforeCheck(modelList))
        {
            return null;
        }
        List<EbUpgradeCheckResultPojo> checkResultPoJos = new ArrayList<>(16);
        // Maps model id to its member numbers other than ICNone. A model whose only member is
        // ICNone gets no entry.
        Map<Long, List<String>> memberMap = new HashMap<>(16);
        DynamicObjectCollection iCMembers = QueryServiceHelper
                .query(SysDimensionEnum.InternalCompany.getMemberTreemodel(),
                        "number, model",
                        new QFilter[]{new QFilter("model", "in", modelList)});
        for(DynamicObject iCMember : iCMembers)
        {
            long modelId = iCMember.getLong("model");
            String number = iCMember.getString("number");
            // ICNone is skipped so that its data never counts as usage.
            if ("ICNone".equals(number))
            {
                continue;
            }
            // The list is created on a model's first kept member. For example, rows (1, ICNone),
            // (1, A), (2, ICNone) give {1: [A]}.
            List<String> members = memberMap.computeIfAbsent(modelId, k -> new ArrayList<>(16));
            members.add(number);
        }
        // Models are loaded once from the cache for the whole loop.
        Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache(modelList.toArray(), "epm_model");
        for(Long modelId : modelList)
        {
            DynamicObject model = modelMap.get(modelId);
            // This is null for a model with no kept members, such as model 2 in the example above.
            List<String> members = memberMap.get(modelId);
            Boolean ignore = Boolean.FALSE;
            String checkResult = ResManager.loadKDString("未使用“不区分往来组织”以外的往来组织成员", "InternalCompanyEbUpgradeCheck_0", "epm-eb-formplugin");
            String upgradeSuggest = ResManager.loadKDString("可直接升级", "InternalCompanyEbUpgradeCheck_1", "epm-eb-formplugin");
            // 体系下没有“ICNone”以外的成员时无需检查多维数据
            if (members != null && EbShrekOlapServiceHelper.existCubeData(Model.of(model), SysDimensionEnum.InternalCompany.getNumber(), new HashSet<String>(members)))
            {
                checkResult = ResManager.loadKDString("使用了“不区分往来组织”以外的内部往来组织成员", "InternalCompanyEbUpgradeCheck_2", "epm-eb-formplugin");
                upgradeSuggest = ResManager.loadKDString("当前预算体系使用了往来组织维度，暂不支持升级", "InternalCompanyEbUpgradeCheck_3", "epm-eb-formplugin");
                // On this branch the ignore flag is null, which differs from the FALSE default
                // here and from the TRUE used by other checks.
                ignore = null;
            }
            // One result per input id, in input order.
            checkResultPoJos.add(new EbUpgradeCheckResultPojo(checkResult, modelId, upgradeSuggest, EbUpgradeCheckItem.INTERNALCOMPANY, ignore));
        }
        return checkResultPoJos;
    }
}
