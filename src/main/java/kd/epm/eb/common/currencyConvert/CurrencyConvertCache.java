/*
 * Resolves which currency translation schemes cover which orgs. getSchemeEntityRange turns a
 * scheme's range JSON into org members by asking the model cache about each number and scope.
 * getSchemeIdFromCacheByModelIdAndCollection queries every scheme of a model, expands each range
 * in that way, and keeps only the org numbers that were asked for. The class holds no state of its
 * own: one instance is shared, and each call reads the database and the model cache anew.
 */
package kd.epm.eb.common.currencyConvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * The org ranges of currency translation schemes (eb_currencyconvertschem, "entityrang_tag": a JSON list of
 * {number, scope}) and which schemes apply to which orgs.
 */
public class CurrencyConvertCache {

    /**
     * Eagerly built single instance; it has no fields for callers to share.
     */
    private static final CurrencyConvertCache INSTANCE = new CurrencyConvertCache();
    private static final String ENTITY = "Entity";

    private CurrencyConvertCache() {
    }

    public static CurrencyConvertCache getInstance() {
        return INSTANCE;
    }

    /** The org members of a scheme's range. */
    public List<Member> getSchemeEntityRange(IModelCacheHelper cache, String rangeJson) {
        // A LinkedHashSet lists an org once, where it is first reached, even when two range items
        // both reach it.
        Set<Member> members = new LinkedHashSet<>(16);
        // A null cache, or null or blank JSON, gives an empty list rather than an error.
        if (cache != null && rangeJson != null && !rangeJson.trim().isEmpty()) {
            JSONArray array = JSON.parseArray(rangeJson);
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                String number = item.getString("number");
                // getIntValue gives 0 when scope is missing; the scope is passed straight to the
                // cache, which decides what it covers.
                int scope = item.getIntValue("scope");
                List<Member> found = cache.getMember(ENTITY, null, number, scope);
                // A null result for a number is skipped.
                if (found != null) {
                    members.addAll(found);
                }
            }
        }
        // Copied into a new list, so the caller receives a list of its own in first-seen order.
        return new ArrayList<>(members);
    }

    /** Org number to the ids of the schemes of the model whose range holds it, for the given orgs. */
    public Map<String, Set<String>> getSchemeIdFromCacheByModelIdAndCollection(Long modelId, Collection<String> entityNumbers) {
        Map<String, Set<String>> result = new HashMap<>(16);
        // Any missing input ends the call early with an empty map, before a cache is obtained or
        // the database is read.
        if (modelId == null || entityNumbers == null || entityNumbers.isEmpty()) {
            return result;
        }
        // Copied into a HashSet so that each membership check is a hash lookup instead of a scan
        // of the given collection.
        Set<String> wanted = new HashSet<>(entityNumbers);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // One query fetches all schemes of the model; each scheme's range is expanded in full and
        // then filtered, so the cost grows with the size of every range, not with the number of
        // orgs asked for.
        for (DynamicObject scheme : QueryServiceHelper.query("eb_currencyconvertschem", "id,entityrang_tag",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String schemeId = String.valueOf(scheme.getLong("id"));
            for (Member member : getSchemeEntityRange(cache, scheme.getString("entityrang_tag"))) {
                if (wanted.contains(member.getNumber())) {
                    // Example: orgs A and B are asked for, scheme 7 covers both and scheme 9
                    // covers A, so the result is A to {7, 9} and B to {7}; an org that no scheme
                    // covers gets no key at all.
                    result.computeIfAbsent(member.getNumber(), k -> new LinkedHashSet<>(4)).add(schemeId);
                }
            }
        }
        return result;
    }
}
