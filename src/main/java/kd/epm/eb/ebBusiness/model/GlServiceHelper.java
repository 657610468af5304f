/*
 * Queries gl_balance with filters taken from a BalanceQueryParam, then filters and merges the rows
 * in memory. assgrpAllowed drops rows whose assistant group is not one the account is limited to.
 * The remaining rows are keyed by their group-by values, and rows that share a key have their
 * BigDecimal selector values summed. The merged rows keep first-seen order, and their amounts are
 * turned into Double at the end.
 */
package kd.epm.eb.ebBusiness.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads general-ledger balances (entity gl_balance: org, account, assgrp, period, accounttable,
 * booktype, currency, the debit/credit amounts and the profit-and-loss carry-forward flag ispl).
 */
public final class GlServiceHelper {

    private static final String BALANCE = "gl_balance";

    private GlServiceHelper() {
    }

    /**
     * One row per combination of the group-by fields with the amount fields added up; without
     * group-by fields, one row per balance record. Each row holds the selected fields; amounts are
     * handed out as Double, as the gather's mapping reads them.
     */
    public static List<Map<String, Object>> getBalance(BalanceQueryParam param) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        // With no org or no account, nothing could match, so no query runs and an empty list is
        // returned.
        if (param == null || param.getOrgIds().length == 0 || param.getAccountAssgrp().isEmpty()) {
            return result;
        }
        List<Long> orgs = new ArrayList<>(param.getOrgIds().length);
        for (long id : param.getOrgIds()) {
            orgs.add(id);
        }
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("account", "in", new ArrayList<>(param.getAccountAssgrp().keySet())));
        // Period, account table, book type and currency are filtered only when set; a null one
        // matches every value.
        if (param.getPeriodId() != null) {
            filters.add(new QFilter("period", "=", param.getPeriodId()));
        }
        if (param.getAccountTableId() != null) {
            filters.add(new QFilter("accounttable", "=", param.getAccountTableId()));
        }
        if (param.getBookTypeId() != null) {
            filters.add(new QFilter("booktype", "=", param.getBookTypeId()));
        }
        if (param.getCurrencyId() != null) {
            filters.add(new QFilter("currency", "=", param.getCurrencyId()));
        }
        if (param.isSubstractPL()) {
            filters.add(new QFilter("ispl", "!=", Boolean.TRUE));
        }
        // account and assgrp are always fetched because assgrpAllowed needs them, but only the
        // selectors are copied into output rows.
        List<String> fields = new ArrayList<>(param.getSelectors());
        if (!fields.contains("account")) {
            fields.add("account");
        }
        if (!fields.contains("assgrp")) {
            fields.add("assgrp");
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(BALANCE, String.join(",", fields), filters.toArray(new QFilter[0]));
        Map<String, Map<String, Object>> grouped = new LinkedHashMap<>(64);
        int n = 0;
        for (DynamicObject row : rows) {
            if (!assgrpAllowed(param, row.getLong("account"), row.getLong("assgrp"))) {
                continue;
            }
            StringBuilder key = new StringBuilder();
            // Without group-bys, each row gets its own running counter as its key, so no two rows
            // merge.
            if (param.getGroupBys().isEmpty()) {
                key.append(n++);
            } else {
                for (String g : param.getGroupBys()) {
                    // The key joins the group-by values with '|': org 10 and account 7 give
                    // "10|7|", and a null value appears as "null".
                    key.append(row.get(g)).append('|');
                }
            }
            Map<String, Object> out = grouped.get(key.toString());
            if (out == null) {
                out = new LinkedHashMap<>(fields.size() * 2);
                for (String f : param.getSelectors()) {
                    out.put(f, row.get(f));
                }
                grouped.put(key.toString(), out);
            } else {
                for (String f : param.getSelectors()) {
                    Object v = row.get(f);
                    Object prev = out.get(f);
                    // Only BigDecimal values of fields that are not group-bys are summed, so
                    // 100.50 and 20.25 under one key become 120.75; other selectors keep the first
                    // row's value.
                    if (v instanceof BigDecimal && prev instanceof BigDecimal && !param.getGroupBys().contains(f)) {
                        out.put(f, ((BigDecimal) prev).add((BigDecimal) v));
                    }
                }
            }
        }
        for (Map<String, Object> out : grouped.values()) {
            // The conversion runs after all sums, so precision is lost only once; each map is
            // changed in place.
            out.replaceAll((f, v) -> v instanceof BigDecimal ? ((BigDecimal) v).doubleValue() : v);
            result.add(out);
        }
        return result;
    }

    /**
     * Whether a balance's assistant group is one the account is limited to (no limit: any).
     */
    private static boolean assgrpAllowed(BalanceQueryParam param, long account, long assgrp) {
        // An account absent from the map, or mapped to null or to an empty list, allows any
        // assgrp.
        List<Map<String, Long>> allowed = param.getAccountAssgrp().get(account);
        if (allowed == null || allowed.isEmpty()) {
            return true;
        }
        for (Map<String, Long> combination : allowed) {
            // A row matches when its assgrp equals any value of a combination map, whatever that
            // value's key.
            if (combination != null && combination.containsValue(assgrp)) {
                return true;
            }
        }
        return false;
    }
}
