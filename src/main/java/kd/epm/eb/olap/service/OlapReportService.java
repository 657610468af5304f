/*
 * Serves report reads, saves and floating-row lookups against the cube through OlapManager,
 * optionally laying cells computed by business rules over the stored ones. Both reportQuery
 * overloads and getFloatMember go through queryWithRules. That method reads the stored cells and,
 * when any rule fits the request's member scope, adds the cells RuleCalculator produces, replacing
 * stored cells with the same member combination. The rules come either from the caller or from the
 * rule cache of the business model that the request's dataset belongs to. Apart from its single
 * shared instance the service keeps no state, so its calls need no order.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Cube services for reports: reading cells with the values of the given rules worked out on the
 * fly, saving report cells, and finding the rows of floating areas.
 */
public class OlapReportService {

    private static final OlapReportService INSTANCE = new OlapReportService();

    public static OlapReportService getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the requests; cells that the rules with these ids write get the rules' values.
     */
    public List<BGCell> reportQuery(Set<Long> ruleIds, List<QueryRequest> requests) {
        List<BGCell> result = new ArrayList<>(64);
        for (QueryRequest request : requests) {
            List<RuleDto> rules = new ArrayList<>(4);
            // With no rule ids the list stays empty and queryWithRules returns the stored cells
            // unchanged.
            if (ruleIds != null && !ruleIds.isEmpty()) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
                Long bizModelId = modelCache.getBusModelByDataSet(request.getDatasetId());
                for (RuleDto rule : RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList()) {
                    if (ruleIds.contains(rule.getId())) {
                        rules.add(rule);
                    }
                }
            }
            result.addAll(queryWithRules(request, rules));
        }
        return result;
    }

    /**
     * Works like the id-based overload, but applies the given rules to every request as they are,
     * without looking them up or matching them to each request's model.
     */
    public List<BGCell> reportQuery(RuleTemplateInfo ruleTemplateInfo, List<RuleDto> rules, List<QueryRequest> requests) {
        List<BGCell> result = new ArrayList<>(64);
        for (QueryRequest request : requests) {
            result.addAll(queryWithRules(request, rules));
        }
        return result;
    }

    /**
     * The stored cells of the request, with the cells the rules give laid over them.
     */
    List<BGCell> queryWithRules(QueryRequest request, List<RuleDto> rules) {
        List<BGCell> stored = OlapManager.getInstance().queryList(request);
        if (rules == null || rules.isEmpty()) {
            return stored;
        }
        // Rules whose scope does not meet the request's members are dropped first, and the
        // calculator is not run when none remain.
        List<RuleDto> relevant = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, null);
        if (relevant.isEmpty()) {
            return stored;
        }
        AlgoCalcRequest calc = new AlgoCalcRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo(), relevant,
                request.getOptions());
        calc.setViewMap(request.getViewMap());
        // Cells are keyed by the string form of their member map; the LinkedHashMap keeps stored
        // cells in read order, a computed cell with the same key replaces the stored value in that
        // same position, and new keys go to the end.
        Map<String, BGCell> cells = new LinkedHashMap<>(stored.size() * 2 + 16);
        for (BGCell cell : stored) {
            cells.put(cell.getMemberMap().toString(), cell);
        }
        for (BGCell cell : RuleCalculator.calc(calc)) {
            cells.put(cell.getMemberMap().toString(), cell);
        }
        return new ArrayList<>(cells.values());
    }

    /**
     * Saves report cells, leaving out those the user may not write when the request asks so.
     */
    public void reportSave(RuleTemplateInfo ruleTemplateInfo, List<SaveRequest> requests) {
        for (SaveRequest request : requests) {
            // The permission filter runs on the request before saveList, and only when the request
            // asks for it.
            if (request.getValidPerm()) {
                AlgoCalcUtils.filterPermWrite(request, ModelCacheContext.getOrCreate(request.getModelId()));
            }
            OlapManager.getInstance().saveList(request);
        }
    }

    /**
     * For each floating area partition, the combinations of its float dimensions that hold data
     * for any of its fixed column combinations.
     *
     * @param floatCalculate "1" when the rules of the template's business model are worked out
     *                       before the rows are looked for
     */
    public List<FloatRows> getFloatMember(Long templateId, List<FloatQueryRequest> requests, String floatCalculate) {
        List<FloatRows> result = new ArrayList<>(requests.size());
        for (FloatQueryRequest request : requests) {
            // The scope starts from the request's members; each fixed dimension then gains the
            // members that the fixed combinations use at its position.
            Map<String, Set<String>> scope = new HashMap<>(16);
            if (request.getMemberInfo() != null) {
                scope.putAll(request.getMemberInfo());
            }
            FloatQueryRequest.FixedDim fixed = request.getFixedDim();
            List<String> fixedDims = fixed == null ? new ArrayList<String>(0) : fixed.getDimNumbers();
            Set<List<String>> combos = new HashSet<>(16);
            if (fixed != null) {
                for (List<String> members : fixed.getMemberNumbers()) {
                    combos.add(members);
                    // The i-th fixed dimension is paired with the i-th member; extra entries on
                    // either side are ignored.
                    for (int i = 0; i < fixedDims.size() && i < members.size(); i++) {
                        scope.computeIfAbsent(fixedDims.get(i), k -> new HashSet<>(8)).add(members.get(i));
                    }
                }
            }
            // The scope is a cross product, so it can read combinations nobody asked for:
            // combinations (A,X) and (B,Y) give scope {A,B} by {X,Y}, which also reads (A,Y) and
            // (B,X); the combination filter below drops those.
            QueryRequest query = new QueryRequest(request.getModelId(), request.getDatasetId(), scope);
            query.setViewMap(request.getViewMap());
            List<BGCell> cells;
            // Besides "1", "true" in any letter case also turns on the rule calculation, which
            // uses every rule cached for the business model.
            if ("1".equals(floatCalculate) || "true".equalsIgnoreCase(floatCalculate)) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
                Long bizModelId = modelCache.getBusModelByDataSet(request.getDatasetId());
                cells = queryWithRules(query, RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList());
            } else {
                cells = OlapManager.getInstance().queryList(query);
            }
            List<String> floatDims = request.getFloatDims() == null ? new ArrayList<String>(0) : request.getFloatDims();
            Set<List<String>> rows = new LinkedHashSet<>(16);
            for (BGCell cell : cells) {
                // Cells without a value do not make a row.
                if (cell.getValue() == null) {
                    continue;
                }
                Map<String, String> mm = cell.getMemberMap();
                // With no fixed combinations every valued cell counts; otherwise the cell's
                // members for the fixed dimensions, in fixedDims order, must equal one of the
                // given lists.
                if (!combos.isEmpty()) {
                    List<String> combo = new ArrayList<>(fixedDims.size());
                    for (String d : fixedDims) {
                        combo.add(mm.get(d));
                    }
                    if (!combos.contains(combo)) {
                        continue;
                    }
                }
                // A float dimension missing from the cell's member map puts null in the row.
                List<String> row = new ArrayList<>(floatDims.size());
                for (String d : floatDims) {
                    row.add(mm.get(d));
                }
                // The LinkedHashSet drops repeated rows and keeps first-seen order, which becomes
                // the row order of the result.
                rows.add(row);
            }
            FloatRows floatRows = new FloatRows();
            floatRows.setNumber(request.getNumber());
            floatRows.setSeq(request.getSeq());
            floatRows.setFloatDims(floatDims);
            for (List<String> row : rows) {
                floatRows.getFloatRows().add(new FloatRows.FloatRow(row));
            }
            result.add(floatRows);
        }
        return result;
    }

    /**
     * Null gives an empty set; otherwise a new HashSet holding the collection's distinct elements.
     */
    static <T> Set<T> asSet(Collection<T> c) {
        return c == null ? new HashSet<T>(0) : new HashSet<>(c);
    }
}
