package kd.epm.eb.olap.impl.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;

/**
 * Builds cube requests.
 */
public final class KDOlapRequestUtils {

    private KDOlapRequestUtils() {
    }

    /**
     * A request writing cells, on behalf of a user.
     */
    public static IKDOlapRequest of(Long userId, Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
        KDOlapRequest request = new KDOlapRequest(userId, modelId, bizModelId, datasetId);
        // The cells are added to the request's own list; cells must not be null.
        request.getOlapData().getCells().addAll(cells);
        return request;
    }

    /**
     * A request writing cells, on behalf of the current user.
     */
    public static IKDOlapRequest of(Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
        return of(UserUtils.getUserId(), modelId, bizModelId, datasetId, cells);
    }

    /**
     * A request running one select.
     *
     * @param viewMap the views the members are read in
     */
    public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Long datasetId,
                                    SelectCommandInfo queryInfo, Map<String, Long> viewMap) {
        KDOlapRequest request = new KDOlapRequest(UserUtils.getUserId(), modelId, bizModelId, datasetId);
        request.getOlapQueries().add(OlapCommandInfo.of(datasetId, queryInfo));
        if (viewMap != null) {
            // Without a view map, the query's dimension map is left as the request made it.
            request.getOlapQuery().setDimensionMap(viewMap);
        }
        return request;
    }

    /**
     * A request running several selects.
     *
     * @param viewMap  the views the members are read in
     * @param ruleIds  the rules worked out on the fly (none when null)
     * @param calc     whether the rules are worked out
     */
    public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Long datasetId,
                                    Map<String, Long> viewMap, OlapCommandInfo[] queries, Collection<Long> ruleIds, boolean calc) {
        KDOlapRequest request = new KDOlapRequest(UserUtils.getUserId(), modelId, bizModelId, datasetId);
        // Null queries give a request without any query.
        if (queries != null) {
            for (OlapCommandInfo q : queries) {
                // A query's own dimension map wins; viewMap only fills queries without one,
                // changing them in place.
                if (viewMap != null && q.getDimensionMap() == null) {
                    q.setDimensionMap(viewMap);
                }
                request.getOlapQueries().add(q);
            }
        }
        // With calc false the request is marked IGNORE_CALC, so the rules are not worked out.
        if (!calc) {
            request.getProperties().setPropertyValue("IGNORE_CALC", KDValue.TRUE);
        }
        // Ids are joined by commas, e.g. [3, 7] gives "3,7"; null or empty ids add no property.
        if (ruleIds != null && !ruleIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Long id : ruleIds) {
                sb.append(sb.length() == 0 ? "" : ",").append(id);
            }
            request.getProperties().setPropertyValue("RULE_IDS", new KDValue(sb.toString()));
        }
        return request;
    }
}
