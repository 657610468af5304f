/*
 * Splits member scopes, maps from dimension number to member numbers, into pages whose cell count
 * stays within a page size. The iterator does the splitting lazily with a stack of scopes still to
 * emit, and the list method only drains it. The size helper is the measure both use.
 * getSelectCommandInfoPage pages differently: it cuts only the Entity filter of a select into
 * fixed chunks and wraps each chunk in a QueryRequest.
 */
package kd.epm.eb.olap.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Splits member scopes into pages of a bounded number of cells.
 */
public final class PageUtil {

    private PageUtil() {
    }

    /**
     * The number of cells of a scope, not counting the budget period dimension.
     */
    static long size(Map<String, Set<String>> scope) {
        // Counts empty sets as 1 so a dimension with no members does not zero the product. For
        // example, Entity 3, Account 4 and BudgetPeriod 12 give 12.
        long n = 1;
        for (Map.Entry<String, Set<String>> e : scope.entrySet()) {
            if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getKey())) {
                n *= Math.max(1, e.getValue().size());
            }
        }
        return n;
    }

    /**
     * The scope cut into pages of at most pageSize cells (budget periods kept whole in every page):
     * the largest other dimension is halved until each page fits.
     */
    public static List<Map<String, Set<String>>> getPageMapExcludeBp(Map<String, Set<String>> scope, int pageSize) {
        List<Map<String, Set<String>>> pages = new ArrayList<>(4);
        Iterator<Map<String, Set<String>>> it = getPageMapExcludeBpIterator(scope, pageSize);
        while (it.hasNext()) {
            pages.add(it.next());
        }
        return pages;
    }

    public static Iterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> scope, int pageSize) {
        // Second halves are pushed and the first half is split further at once, so pages come out
        // depth first in the original member order.
        final Deque<Map<String, Set<String>>> pending = new ArrayDeque<>(4);
        if (scope != null) {
            pending.push(scope);
        }
        // A page size of zero or below is treated as 1.
        final int limit = Math.max(1, pageSize);
        return new Iterator<Map<String, Set<String>>>() {
            @Override
            public boolean hasNext() {
                return !pending.isEmpty();
            }

            @Override
            public Map<String, Set<String>> next() {
                if (pending.isEmpty()) {
                    throw new NoSuchElementException();
                }
                Map<String, Set<String>> page = pending.pop();
                while (size(page) > limit) {
                    String largest = null;
                    // Starting at 1 means only a dimension with at least two members can be
                    // chosen. The strict comparison keeps the first of equal sizes in map order.
                    int max = 1;
                    for (Map.Entry<String, Set<String>> e : page.entrySet()) {
                        if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getKey()) && e.getValue().size() > max) {
                            max = e.getValue().size();
                            largest = e.getKey();
                        }
                    }
                    if (largest == null) {
                        break;
                    }
                    List<String> members = new ArrayList<>(page.get(largest));
                    // Both halves copy the map shallowly, so every dimension except the split one
                    // still shares its member set with the other pages.
                    Map<String, Set<String>> first = new LinkedHashMap<>(page);
                    Map<String, Set<String>> second = new LinkedHashMap<>(page);
                    // Halves by index, and an odd count gives the extra member to the second half
                    // (5 becomes 2 and 3). With limit 10, Account 8 by Entity 3 is 24 cells.
                    // Halving Account gives 12, and halving again gives 6. That yields four pages
                    // of 6.
                    first.put(largest, new LinkedHashSet<>(members.subList(0, members.size() / 2)));
                    second.put(largest, new LinkedHashSet<>(members.subList(members.size() / 2, members.size())));
                    pending.push(second);
                    page = first;
                }
                return page;
            }
        };
    }

    /**
     * One query per page of at most pageSize organisations (Entity members) of the select's
     * filter; the other filters go into every page. Model and dataset are left for the caller.
     */
    public static List<QueryRequest> getSelectCommandInfoPage(SelectCommandInfo queryInfo, int pageSize) {
        Map<String, Set<String>> filter = new LinkedHashMap<>(16);
        for (DimensionFilterItem item : queryInfo.getFilter()) {
            filter.put(item.getName(), new LinkedHashSet<>(item.getValues()));
        }
        String entity = SysDimensionEnum.Entity.getNumber();
        List<QueryRequest> pages = new ArrayList<>(4);
        Set<String> entities = filter.get(entity);
        int size = Math.max(1, pageSize);
        // Without an Entity filter, or with few enough entities, the whole filter becomes one
        // request.
        if (entities == null || entities.size() <= size) {
            pages.add(page(queryInfo, filter));
            return pages;
        }
        List<String> all = new ArrayList<>(entities);
        // Cuts entities in their filter order into chunks of size members. For example, 250
        // entities at size 100 give 100, 100 and 50. The other dimensions' sets are shared by
        // every request.
        for (int from = 0; from < all.size(); from += size) {
            Map<String, Set<String>> sub = new LinkedHashMap<>(filter);
            sub.put(entity, new LinkedHashSet<>(all.subList(from, Math.min(all.size(), from + size))));
            pages.add(page(queryInfo, sub));
        }
        return pages;
    }

    private static QueryRequest page(SelectCommandInfo queryInfo, Map<String, Set<String>> memberInfo) {
        QueryRequest request = new QueryRequest();
        request.setMemberInfo(memberInfo);
        // Select dimensions are set only when the select names some. Otherwise the request keeps
        // its own default.
        if (queryInfo.getDimensions() != null && !queryInfo.getDimensions().isEmpty()) {
            request.setSelectDims(new ArrayList<>(queryInfo.getDimensions()));
        }
        return request;
    }
}
