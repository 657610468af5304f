/*
 * For each model, checks whether a collection-execution scheme refers to the model. If one exists,
 * the result says the upgrade is not ready yet and the ignore flag is set to true; otherwise it
 * reports a direct upgrade. When beforeCheck fails, null is returned.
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
 * @Description 数据采集
 */
public class DataCollectionEbUpgradeCheck implements EbUpgradeCheck {

	@Override
	public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
		if(beforeCheck(modelList)) {
			// Sized to the input, with one result per id in input order.
			List<EbUpgradeCheckResultPojo> pojos = new ArrayList<>(modelList.size());
			for(Long modelId : modelList) {

				// 默认可升级
				boolean ignoreOption = false;

				// 检查体系是否设置了采集执行方案
				String result = ResManager.loadKDString("未设置采集执行方案", "DataCollectionEbUpgradeCheck_1", "epm-eb-formplugin");
				String suggest = ResManager.loadKDString("可直接升级", "DataCollectionEbUpgradeCheck_2", "epm-eb-formplugin");
				// One exists query is run per model, filtered only by the model field.
				boolean exists = QueryServiceHelper.exists("eb_collectionexecute", new QFilter("model", "=", modelId).toArray());
				if (exists) {
					result = ResManager.loadKDString("费用预算体系使用了采集执行方案", "DataCollectionEbUpgradeCheck_3", "epm-eb-formplugin");
					suggest = ResManager.loadKDString("升级程序尚未完善，请稍后再进行升级", "DataCollectionEbUpgradeCheck_4", "epm-eb-formplugin");
					ignoreOption = true;
				}

				// The flag from the branch above is passed on, so only models that have a scheme
				// are marked true.
				EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.DATACOLLECTION, ignoreOption);
				pojos.add(pojo);
			}
			return pojos;
		}
		return null;
	}
}
