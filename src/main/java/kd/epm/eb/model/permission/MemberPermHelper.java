/*
 * Static permission helpers for budget models. One builds a filter that restricts a field to the
 * models the user may access; the other checks whether a user or one of their groups is listed on
 * a model's permission entries. The getLimitedModelListByUser overloads fill in defaults step by
 * step, first no application and then the current user's id. They end in a thread-local cached
 * lookup, which getModelPermFilter turns into an in filter.
 */
package kd.epm.eb.model.permission;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.serviceHelper.UserDistributeServiceHelper;

public class MemberPermHelper {

    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
        // A new spread-logic instance is created per call; this helper holds no state of its own.
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.BuildPCRelation(doc);
    }

    /**
     * 获取某个字段的过滤器
     */
    public static QFilter getModelPermFilter(String filterField) {
		return new QFilter(filterField, "in", getLimitedModelListByUser());
	}

    /**
     * 获取当前用户有权限的所有模型
     */
    public static Set<Long> getLimitedModelListByUser() {
        return getLimitedModelListByUser(null);
	}
	

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return getLimitedModelListByUser(application, UserUtils.getUserId()
                .longValue());
	}

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, long userId) {
        return EpmThreadLocalUtils.getLimitedModelListByUser(application, userId);
	}

	public static boolean isModelManager(Long modelId) {
		return ModelServiceHelper.isModelManager(modelId);
	}

    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
    	// When the isGalaxySystem system property is "true" in any letter case, false is returned
    	// at once without querying.
    	if (System.getProperty("isGalaxySystem") != null&&
        		System.getProperty("isGalaxySystem").equalsIgnoreCase("true")) {
            return false;
        };
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        // The user's own id joins the group ids, so an entry naming either the user directly or
        // any of their groups counts as a match.
        groupIds.add(userId);

        QFilter filter1 = new QFilter("model", "=", modelId);

        DataSet ds = QueryServiceHelper.queryDataSet("MemberPermHelper.ifUserHasRootPermByModel",
                "epm_modelperm",
                "id,modelpermentry.eusers.id",
                new QFilter[] {filter1}, null);
        try {
            Iterator<Row> iterator = ds.iterator();
            // One row per permission entry user of the model; the first match returns true, and
            // the finally block closes the DataSet on every exit, including that early return.
            while (iterator.hasNext()) {
                Row row = iterator.next();
                if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
                    return true;
                }
            }
            return false;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

}
