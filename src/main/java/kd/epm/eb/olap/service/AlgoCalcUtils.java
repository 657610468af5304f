/*
 * The permission filters all follow one pattern. Each gets a checker for the model, the dataset
 * and the current user. When there is no checker or the user has all permission, the input is left
 * as it was. Otherwise each cell, or each single member, is tested as a map of MemberItems.
 * filterRuleByScope keeps the rules whose left-side members overlap the scope. getTrustCell swaps
 * in stored values, matching cells on a key built in dimension order.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Helpers around calculation requests and cells: conversions, member-permission filters and
 * choosing the rules that touch a scope.
 */
public final class AlgoCalcUtils {

    private AlgoCalcUtils() {
    }

    public static BGCell toBGCell(IKDCell cell, IModelCacheHelper modelCache, List<Dimension> dimensions) {
        return toBGCell(cell, modelCache, dimensions, null);
    }

    /**
     * A cell keyed by dimension number; the cell's members follow the dimensions' order.
     */
    public static BGCell toBGCell(IKDCell cell, IModelCacheHelper modelCache, List<Dimension> dimensions, Map<String, Long> viewMap) {
        String[] numbers = cell.getMeta().getNumber();
        Map<String, String> memberMap = new LinkedHashMap<>(dimensions.size() * 2);
        // Pairs only as many entries as both the dimension list and the member array hold: 3
        // dimensions and 2 numbers give 2 entries. The LinkedHashMap keeps dimension order.
        for (int i = 0; i < dimensions.size() && i < numbers.length; i++) {
            memberMap.put(dimensions.get(i).getNumber(), numbers[i]);
        }
        // A cell with no value holder becomes a BGCell with a null value.
        Object value = cell.getValue() == null ? null : cell.getValue().getValue();
        return new BGCell(memberMap, value);
    }

    /**
     * Makes one MemberItem per dimension, read by member number. The view id is null when there is
     * no view map or the map lacks that dimension.
     */
    private static Map<String, MemberItem> memberItems(Map<String, String> memberMap, Map<String, Long> viewMap) {
        Map<String, MemberItem> items = new HashMap<>(memberMap.size() * 2);
        for (Map.Entry<String, String> e : memberMap.entrySet()) {
            MemberItem item = new MemberItem();
            item.setNumberFirst(true);
            item.setMember(true);
            item.setMemberNum(e.getValue());
            item.setViewId(viewMap == null ? null : viewMap.get(e.getKey()));
            items.put(e.getKey(), item);
        }
        return items;
    }

    /**
     * The checker can be null, and every caller here treats null as no restriction.
     */
    private static DimMemberPermChecker checker(IModelCacheHelper modelCache, Long datasetId, DimMembPermType type) {
        return DimMembPermHelper.getPermChecker(modelCache.getModelobj().getId(), datasetId, UserUtils.getUserId(), type);
    }

    /**
     * The cells the current user may read.
     */
    public static List<BGCell> filterPermRead(List<BGCell> cells, Long datasetId, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // A null or empty list is returned as the same object, not a copy.
        if (cells == null || cells.isEmpty()) {
            return cells;
        }
        DimMemberPermChecker checker = checker(modelCache, datasetId, DimMembPermType.READ);
        if (checker == null || checker.hasAllPerm()) {
            return cells;
        }
        List<BGCell> result = new ArrayList<>(cells.size());
        for (BGCell cell : cells) {
            if (checker.check(memberItems(cell.getMemberMap(), viewMap))) {
                result.add(cell);
            }
        }
        return result;
    }

    /**
     * The request limited to the members the current user may read; null when some dimension has
     * no readable member left.
     */
    public static AlgoCalcRequest filterPermRead(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        // Each member is checked alone as a one-dimension map, so a member passes on its own
        // dimension's permission only.
        if (request == null || request.getMemberInfo() == null) {
            return request;
        }
        DimMemberPermChecker checker = checker(modelCache, request.getDatasetId(), DimMembPermType.READ);
        if (checker == null || checker.hasAllPerm()) {
            return request;
        }
        Map<String, Set<String>> limited = new LinkedHashMap<>(request.getMemberInfo().size() * 2);
        for (Map.Entry<String, Set<String>> e : request.getMemberInfo().entrySet()) {
            Set<String> readable = new HashSet<>(e.getValue().size());
            for (String member : e.getValue()) {
                Map<String, String> one = new HashMap<>(2);
                one.put(e.getKey(), member);
                if (checker.check(memberItems(one, request.getViewMap()))) {
                    readable.add(member);
                }
            }
            // Returns at the first dimension with no readable member. The request is not changed
            // then, because member info is only replaced at the end. For example, {Entity:{E1},
            // Account:{A1}} with A1 unreadable gives null.
            if (readable.isEmpty()) {
                return null;
            }
            limited.put(e.getKey(), readable);
        }
        // Changes the given request in place and returns the same object.
        request.setMemberInfo(limited);
        return request;
    }

    /**
     * Drops from the request the cells the current user may not write.
     */
    public static void filterPermWrite(SaveRequest request, IModelCacheHelper modelCache) {
        if (request == null || request.getDatas() == null || request.getDatas().isEmpty()) {
            return;
        }
        DimMemberPermChecker checker = checker(modelCache, request.getDatasetId(), DimMembPermType.WRITE);
        if (checker == null || checker.hasAllPerm()) {
            return;
        }
        List<BGCell> writable = new ArrayList<>(request.getDatas().size());
        for (BGCell cell : request.getDatas()) {
            if (checker.check(memberItems(cell.getMemberMap(), request.getViewMap()))) {
                writable.add(cell);
            }
        }
        // Replaces the list on the request itself, so the caller's request is left with only
        // writable cells, possibly none. OlapCommService.save checks for that empty list.
        request.setDatas(writable);
    }

    /**
     * The rules whose left side meets the scope in every dimension both name.
     *
     * @param dimensions when given, only these dimensions are compared
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> scope, List<RuleDto> rules, Collection<String> dimensions) {
        // Null rules or a null scope give an empty list, never null.
        List<RuleDto> result = new ArrayList<>(rules == null ? 0 : rules.size());
        if (rules == null || scope == null) {
            return result;
        }
        for (RuleDto rule : rules) {
            if (intersects(scope, rule.getLeftMembers(), dimensions)) {
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * A null left side matches any scope. A dimension that is left out of the given dimensions, or
     * that the scope does not name, is skipped. A rule fails only when a compared dimension shares
     * no member. For example, scope {Account:{A1,A2}} against left {Account:{A2,A3}, Entity:{E9}}
     * gives true: Account shares A2 and Entity is skipped.
     */
    static boolean intersects(Map<String, Set<String>> scope, Map<String, Set<String>> left, Collection<String> dimensions) {
        if (left == null) {
            return true;
        }
        for (Map.Entry<String, Set<String>> e : left.entrySet()) {
            if (dimensions != null && !dimensions.contains(e.getKey())) {
                continue;
            }
            Set<String> members = scope.get(e.getKey());
            if (members == null) {
                continue;
            }
            boolean any = false;
            // An empty left member set for a dimension in scope finds no match, so the rule fails.
            for (String m : e.getValue()) {
                if (members.contains(m)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /**
     * The given cells with the values the store now holds for them (a cell missing from the store
     * keeps its own value).
     */
    public static List<BGCell> getTrustCell(List<BGCell> cells, List<BGCell> dbCells, List<Dimension> dimensions) {
        // When two stored cells give the same key, the later one wins.
        Map<String, Object> stored = new HashMap<>(dbCells == null ? 4 : dbCells.size() * 2);
        if (dbCells != null) {
            for (BGCell c : dbCells) {
                stored.put(key(c.getMemberMap(), dimensions), c.getValue());
            }
        }
        List<BGCell> result = new ArrayList<>(cells == null ? 0 : cells.size());
        if (cells != null) {
            for (BGCell c : cells) {
                String k = key(c.getMemberMap(), dimensions);
                // Uses containsKey, so a stored null still replaces the cell's own value. A new
                // BGCell is made and the input cell is not modified.
                result.add(stored.containsKey(k) ? new BGCell(c.getMemberMap(), stored.get(k)) : c);
            }
        }
        return result;
    }

    /**
     * Joins the members in dimension order, each followed by '!', and writes a missing member as
     * "null". Dimensions Entity and Account with {Account:A1, Entity:E1} give "E1!A1!", whatever
     * order the map was filled in.
     */
    static String key(Map<String, String> memberMap, List<Dimension> dimensions) {
        StringBuilder sb = new StringBuilder();
        for (Dimension d : dimensions) {
            sb.append(memberMap.get(d.getNumber())).append('!');
        }
        return sb.toString();
    }
}
