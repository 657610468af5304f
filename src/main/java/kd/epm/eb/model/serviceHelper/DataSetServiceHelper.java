package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Data sets (entity "eb_dataset") of a model.
 */
public class DataSetServiceHelper {

	/** number of the data set every new model gets */
	public static final String DEFAULT_NUMBER = "DefaultDataSet";

	/** number of the preset business model the default data set belongs to */
	private static final String PRESET_BIZ_MODEL = "AunnalBudget";

	private DataSetServiceHelper() {
	}

	/**
	 * Creates the model's default data set under its preset business model, unless the model has
	 * it already.
	 */
	public static void createDefault(DynamicObject model) {
		if (model == null) {
			return;
		}
		Long modelId = model.getLong("id");
		QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", DEFAULT_NUMBER));
		// Checked by model and number, so repeated calls leave one default data set.
		if (QueryServiceHelper.exists("eb_dataset", filter.toArray())) {
			return;
		}
		DynamicObject dataset = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
		dataset.set("number", DEFAULT_NUMBER);
		// Localized name under resource key DataSetServiceHelper_0.
		dataset.set("name", ResManager.loadKDString("默认数据集", "DataSetServiceHelper_0", "epm-eb-business"));
		dataset.set("model", modelId);
		DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
				new QFilter("model", "=", modelId).and(new QFilter("number", "=", PRESET_BIZ_MODEL)).toArray());
		// Without the preset business model, the data set is saved with no business model.
		if (bizModel != null) {
			dataset.set("businessmodel", bizModel.getLong("id"));
		}
		dataset.set("creater", UserUtils.getUserId());
		dataset.set("createdate", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[]{dataset});
	}
}
