package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;

/**
 * Builds the model query of an output scheme.
 */
public class DataIntegrationOutService {

    /**
     * The service holds no state, so one eager instance serves every caller.
     */
    private static final DataIntegrationOutService INSTANCE = new DataIntegrationOutService();

    public static DataIntegrationOutService getInstance() {
        return INSTANCE;
    }

    private DataIntegrationOutService() {
    }

    /**
     * A query over all dimensions of the dataset, filtered to the members of the run for each
     * dimension the scheme maps (dimensions it does not map are not filtered).
     */
    public SelectCommandInfo getSciInfo(Long datasetId, Set<String> sourceDimNums, Map<String, List<Member>> memberFilters,
                                        IModelCacheHelper modelCache) {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        // Copied into an ArrayList, since Arrays.asList is fixed-size and writes through to the
        // array from the cache.
        queryInfo.setDimensions(new ArrayList<>(Arrays.asList(modelCache.getDimensionNums(datasetId))));
        // Only the money measure is read.
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        if (memberFilters != null) {
            for (Map.Entry<String, List<Member>> filter : memberFilters.entrySet()) {
                // A null member list is skipped. A null sourceDimNums filters every dimension of
                // the run.
                if (filter.getValue() == null || (sourceDimNums != null && !sourceDimNums.contains(filter.getKey()))) {
                    continue;
                }
                // Duplicate member numbers are dropped, and the first order is kept.
                Set<String> numbers = new LinkedHashSet<>(filter.getValue().size());
                for (Member member : filter.getValue()) {
                    numbers.add(member.getNumber());
                }
                queryInfo.addFilter(filter.getKey(), numbers.toArray(new String[0]));
            }
        }
        return queryInfo;
    }
}
