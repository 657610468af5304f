package kd.epm.eb.olap.impl.execute.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.OlapManager;

/**
 * Works out, for a rule, where its operands have data: an operand reads the scope with the
 * members it fixes; the members found are collected per dimension (the partition dimension
 * kept as asked).
 */
public class Evaluator {

    private final String partDimension;

    private final RuleDto rule;

    private final IModelCacheHelper modelCache;

    private final String[] dimensionNums;

    private final Dataset dataSet;

    private final Map<String, Set<String>> collected = new HashMap<>(16);

    public Evaluator(String partDimension, RuleDto rule, IModelCacheHelper modelCache, String[] dimensionNums, Dataset dataSet) {
        this.partDimension = partDimension;
        this.rule = rule;
        this.modelCache = modelCache;
        this.dimensionNums = dimensionNums;
        this.dataSet = dataSet;
    }

    /**
     * Forgets the members collected for the previous part.
     */
    public void clearCollect() {
        collected.clear();
    }

    public Map<String, Set<String>> getCollected() {
        return collected;
    }

    public String getPartDimension() {
        return partDimension;
    }

    /**
     * Where an operand has data within the scope: for each dimension it does not fix, the
     * members holding data (for those it fixes, the scope's members); empty when it has none.
     */
    public Map<String, Set<String>> rangeOf(String memberKey, Map<String, Set<String>> scope) {
        Map<String, Set<String>> fixed = rule.getRightMembers().get(memberKey);
        // Dataset order: a matching operand item with a non-zero id wins, then the Evaluator's
        // dataset, then the rule's. If several items share the key, the last one wins.
        Long datasetId = dataSet == null ? rule.getDataSetId() : dataSet.getId();
        for (RuleRightItemDto item : rule.getRuleRightItemDto()) {
            if (memberKey.equals(item.getMemberKey()) && item.getDataSetId() != null && item.getDataSetId() != 0L) {
                datasetId = item.getDataSetId();
            }
        }
        // With no dataset id at all, the dimensions given to the constructor are used.
        String[] dims = datasetId == null ? dimensionNums : OlapManager.getInstance().getDimensionNums(modelCache.getModelobj().getId(), datasetId);
        Map<String, Set<String>> read = new HashMap<>(dims.length * 2);
        for (String dim : dims) {
            // Members the operand fixes take the place of the scope's; a dimension with neither is
            // left out of the read.
            Set<String> members = fixed != null && fixed.containsKey(dim) ? fixed.get(dim) : scope.get(dim);
            if (members != null) {
                read.put(dim, members);
            }
        }
        List<Object[]> rows = OlapManager.getInstance().readDetail(modelCache.getModelobj().getId(), datasetId, dims, read, null);
        Map<String, Set<String>> range = new HashMap<>(16);
        // No rows gives an empty map, not null, so callers treat the operand as having no data,
        // and nothing is collected.
        if (rows.isEmpty()) {
            return range;
        }
        List<String> dimList = Arrays.asList(dims);
        // Result keys come only from the scope; dataset dimensions outside it are dropped.
        for (Map.Entry<String, Set<String>> e : scope.entrySet()) {
            String dim = e.getKey();
            int pos = dimList.indexOf(dim);
            // Dimensions not in the dataset, fixed by the operand, or the partition dimension keep
            // the scope's full member set.
            if (pos < 0 || (fixed != null && fixed.containsKey(dim)) || dim.equals(partDimension)) {
                range.put(dim, new HashSet<>(e.getValue()));
                continue;
            }
            Set<String> found = new HashSet<>(8);
            for (Object[] row : rows) {
                // Column 0 of a row is not a dimension. With dims {Entity, Account}, Account (pos
                // 1) is read from row[2].
                found.add(String.valueOf(row[pos + 1]));
            }
            // Keeps the result within the scope.
            found.retainAll(e.getValue());
            range.put(dim, found);
        }
        for (Map.Entry<String, Set<String>> e : range.entrySet()) {
            // Adds up across calls until clearCollect.
            collected.computeIfAbsent(e.getKey(), k -> new HashSet<>(8)).addAll(e.getValue());
        }
        return range;
    }
}
