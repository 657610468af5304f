/*
 * Loads the rules of one business model in three reads. The rule rows are read first and filtered
 * by id list and status. The operand rows and function rows are then fetched only for the rules
 * that passed, each with a single IN query. Every operand row's JSON becomes a map from dimension
 * to member numbers. The flagged row adds to the left members already filled from the use scope;
 * every other row becomes a right operand with offset zero and a dataset taken from its account
 * member. Rules come back in the order the first query returned them.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * Reads business rules from their tables: the rule (t_eb_bizruleset), the members its formula
 * names (t_eb_bizruleformulaacc: one row per operand key, the left one flagged) and the functions
 * it calls (t_eb_rulefunction).
 */
public class RuleService {

    private static final DBRoute ROUTE = DBRoute.of("epm");

    private static final RuleService INSTANCE = new RuleService();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    /**
     * The rules of a business model.
     *
     * @param includeDisable whether disabled rules are given too
     * @param ruleIds        only these rules, or all when null
     */
    public List<RuleDto> listRule(Long bizModelId, boolean includeDisable, Collection<Long> ruleIds) {
        // A null id returns an empty, modifiable list without touching the database.
        List<RuleDto> rules = new ArrayList<>(16);
        if (bizModelId == null) {
            return rules;
        }
        // Keeps the query's row order for the result and lets the later reads find a rule by id. A
        // repeated fid replaces the earlier rule but keeps its position.
        Map<Long, RuleDto> byId = new LinkedHashMap<>(16);
        String sql = "select fid,fnumber,fname,fmodel,fbizctrlrangeid,fdatasetid,fformulastring,fstatus,fsuccessors,"
                + "foffsetsuccessors,fmaindimensionid,fusescope,fruleview from t_eb_bizruleset where fbizctrlrangeid = ?";
        // Try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = DB.queryDataSet("RuleService.listRule", ROUTE, sql, new Object[]{bizModelId})) {
            for (Row row : ds) {
                RuleDto rule = new RuleDto();
                rule.setId(row.getLong("fid"));
                // The id filter runs in Java, after the row is read, not in SQL. An empty
                // collection lets no rule through, while null lets all through.
                if (ruleIds != null && !ruleIds.contains(rule.getId())) {
                    continue;
                }
                // Only the exact text "1" counts as enabled; null, "0" or any other value is
                // disabled.
                rule.setStatus("1".equals(row.getString("fstatus")));
                if (!includeDisable && !rule.getStatus()) {
                    continue;
                }
                rule.setNumber(row.getString("fnumber"));
                rule.setName(row.getString("fname"));
                rule.setModelId(row.getLong("fmodel"));
                rule.setBizCtrlRangeId(row.getLong("fbizctrlrangeid"));
                rule.setDataSetId(row.getLong("fdatasetid"));
                rule.setFormulaString(row.getString("fformulastring"));
                // a rule with no successors keeps an empty list text (the chain splits it)
                rule.setSuccessors(StringUtils.toNoEmptyString(row.getString("fsuccessors")));
                rule.setOffSuccessors(StringUtils.toNoEmptyString(row.getString("foffsetsuccessors")));
                rule.setMainDimensionId(row.getLong("fmaindimensionid"));
                // No column is read for either leaf feature; both start as ALL.
                rule.setLeafFeature(LeafFeature.ALL);
                rule.setNewLeafFeature(LeafFeature.ALL);
                // The use scope is read before readMembers. The left operand later replaces any
                // dimension it shares with it. Example: use scope Entity {E1,E2} and left operand
                // Entity {E3} give Entity {E3}; a dimension found only in the use scope stays.
                readUseScope(rule, row.getString("fusescope"));
                byId.put(rule.getId(), rule);
            }
        }
        // Returning here keeps placeholders from building "()", which would otherwise give an IN
        // clause with no values.
        if (byId.isEmpty()) {
            return rules;
        }
        // Both reads need the full id map, so they run only after every rule row has been
        // collected.
        readMembers(byId);
        readFunctions(byId);
        rules.addAll(byId.values());
        return rules;
    }

    /**
     * The use scope (JSON list of {dimensionNumber, memberList: [{number}]}) limits the left side.
     */
    private void readUseScope(RuleDto rule, String useScope) {
        // This is the rule's own map, not a copy, so the sets added here are its left members.
        Map<String, Set<String>> left = rule.getLeftMembers();
        // Null text, or text not starting with "[" after trimming, leaves the left members as they
        // are.
        if (useScope == null || !useScope.trim().startsWith("[")) {
            return;
        }
        JSONArray conditions = JSON.parseArray(useScope);
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            String dim = c.getString("dimensionNumber");
            JSONArray members = c.getJSONArray("memberList");
            // A condition missing either key is skipped. One with an empty memberList still
            // creates an empty set for its dimension.
            if (dim == null || members == null) {
                continue;
            }
            // Several conditions on one dimension merge into a single set.
            Set<String> set = left.computeIfAbsent(dim, k -> new HashSet<>(8));
            for (int j = 0; j < members.size(); j++) {
                String number = members.getJSONObject(j).getString("number");
                if (number != null) {
                    set.add(number);
                }
            }
        }
    }

    private void readMembers(Map<Long, RuleDto> byId) {
        // One placeholder per rule id. The ids are bound in keySet order, which matches the
        // placeholder count.
        String sql = "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fperiodshift from t_eb_bizruleformulaacc where fruleid in "
                + placeholders(byId.size());
        try (DataSet ds = DB.queryDataSet("RuleService.readMembers", ROUTE, sql, byId.keySet().toArray())) {
            for (Row row : ds) {
                // A row whose rule id is not in the map is skipped.
                RuleDto rule = byId.get(row.getLong("fruleid"));
                if (rule == null) {
                    continue;
                }
                String key = row.getString("fmemberkey");
                // LinkedHashMap keeps the dimensions in the order the JSON lists them.
                Map<String, Set<String>> members = new LinkedHashMap<>(8);
                String json = row.getString("fdimenstionjsonfix");
                if (json != null && json.trim().startsWith("[")) {
                    for (FormulaMemberDto m : JSON.parseArray(json, FormulaMemberDto.class)) {
                        // An entry lacking a dimension or member number is dropped, and so is its
                        // view.
                        if (m.getDimNumber() != null && m.getNumber() != null) {
                            members.computeIfAbsent(m.getDimNumber(), k -> new HashSet<>(2)).add(m.getNumber());
                            // The view map is keyed only by dimension and shared by all of a
                            // rule's operands. A later operand overwrites an earlier view on the
                            // same dimension; a null or 0 view is ignored.
                            if (m.getViewId() != null && m.getViewId() != 0L) {
                                rule.getViewMap().put(m.getDimNumber(), m.getViewId());
                            }
                        }
                    }
                }
                // If several rows are flagged, the last one's key wins, and its dimensions
                // overwrite earlier ones one by one.
                if (isTrue(row.get("fisleft"))) {
                    rule.setLeftMemberKey(key);
                    for (Map.Entry<String, Set<String>> e : members.entrySet()) {
                        // The operand's sets themselves become the left sets; they are not copied.
                        rule.getLeftMembers().put(e.getKey(), e.getValue());
                    }
                } else {
                    // rightMembers and the item's refMemberMap hold the same map object.
                    // oriRightMembers gets a new map, but its sets are the same objects.
                    rule.getRightMembers().put(key, members);
                    rule.getOriRightMembers().put(key, new LinkedHashMap<>(members));
                    RuleRightItemDto item = new RuleRightItemDto();
                    item.setMemberKey(key);
                    item.setRefMemberMap(members);
                    item.setPeriodshift(isTrue(row.get("fperiodshift")));
                    // Every loaded item starts at offset zero, so RuleTraceHelper does not shift
                    // its budget periods unless the offset is changed later.
                    item.setPeriodOffset(0);
                    // Needs the rule's modelId, which was set from fmodel in listRule.
                    item.setDataSetId(datasetOf(rule, members));
                    rule.getRuleRightItemDto().add(item);
                    // Mirrors the item's zero offset under the same operand key.
                    rule.getOffsetMap().put(key, 0);
                }
            }
        }
    }

    /**
     * The dataset an operand reads: the one its account belongs to, else the rule's own.
     */
    private Long datasetOf(RuleDto rule, Map<String, Set<String>> members) {
        // Only the first account in the set's iteration order decides. Example: Account {A1},
        // where A1 has dataset 5, gives 5. No account, a null or 0 model id, or an account with no
        // dataset falls back to the rule's dataset.
        Set<String> accounts = members.get(SysDimensionEnum.Account.getNumber());
        if (accounts != null && !accounts.isEmpty() && rule.getModelId() != null && rule.getModelId() != 0L) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rule.getModelId());
            Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accounts.iterator().next());
            if (account != null && account.getDatasetId() != null && account.getDatasetId() != 0L) {
                return account.getDatasetId();
            }
        }
        return rule.getDataSetId();
    }

    private void readFunctions(Map<Long, RuleDto> byId) {
        // One function type is added per row, in query order. Duplicates are kept; rows with a
        // null type are skipped.
        String sql = "select fid,fruleid,ffunctiontype from t_eb_rulefunction where fruleid in " + placeholders(byId.size());
        try (DataSet ds = DB.queryDataSet("RuleService.readFunctions", ROUTE, sql, byId.keySet().toArray())) {
            for (Row row : ds) {
                RuleDto rule = byId.get(row.getLong("fruleid"));
                if (rule != null && row.getString("ffunctiontype") != null) {
                    rule.getFunctionTypes().add(row.getString("ffunctiontype"));
                }
            }
        }
    }

    /**
     * Accepts "1" or "true" in any case, after trimming. An Integer 1 or Boolean true pass through
     * toString; null, 0 and false give false.
     */
    private static boolean isTrue(Object v) {
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /**
     * Example: a count of 3 gives "(?,?,?)"; a count of 0 gives "()".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }

    /**
     * Forgets the cached rules of a model's business models.
     */
    public void deleteRuleFromCacheByModel(Long modelId) {
        // RuleCacheService also clears the execution-scope cache as part of this call.
        RuleCacheService.getInstance().clearCacheByModel(modelId);
    }

    /**
     * Copies two levels deep: a new map with a new set per dimension, while the strings are
     * shared. A null map gives an empty map. The capacity is twice the source size.
     */
    static Map<String, Set<String>> copy(Map<String, Set<String>> map) {
        Map<String, Set<String>> copy = new HashMap<>(map == null ? 4 : map.size() * 2);
        if (map != null) {
            for (Map.Entry<String, Set<String>> e : map.entrySet()) {
                copy.put(e.getKey(), new HashSet<>(e.getValue()));
            }
        }
        return copy;
    }
}
