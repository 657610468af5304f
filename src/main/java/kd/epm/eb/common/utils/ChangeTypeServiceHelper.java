/*
 * Looks up a model's occupation and execution change-type members by number, reading each once
 * into a cache the caller supplies. Each entry keeps id, number, name and the model's change-type
 * dimension in a small map, which loadChangeType turns into a Member.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;

/**
 * The change-type members the budget control books on: occupation and execution.
 */
public final class ChangeTypeServiceHelper {

    private static final String OCCUPATION = "Occupation";
    private static final String EXECUTED = "Execute";

    private ChangeTypeServiceHelper() {
    }

    /** The change-type member (id, number, name) of the model, read once into the given cache (model id, number). */
    private static Map<String, Object> get(BizModel model, Map<Long, Map<String, Map<String, Object>>> cache, String number) {
        // The cache is keyed by model id, then member number. The caller owns it and so decides
        // how long lookups live; each missing entry costs one query.
        Map<String, Map<String, Object>> members = cache.computeIfAbsent(model.getId(), k -> new HashMap<>(4));
        return members.computeIfAbsent(number, k -> {
            DynamicObject row = QueryServiceHelper.queryOne(SysDimensionEnum.ChangeType.getMemberTreemodel(), "id,number,name",
                    new QFilter[]{new QFilter("model", "=", model.getId()), new QFilter("number", "=", number)});
            Map<String, Object> map = new HashMap<>(4);
            if (row != null) {
                map.put("id", row.getLong("id"));
                map.put("number", row.getString("number"));
                map.put("name", row.getString("name"));
            } else {
                // When no member is found, the map holds only the number, so "id" and "name" later
                // read null. The miss is cached too and not queried again.
                map.put("number", number);
            }
            map.put("dimension", model.getDimension(SysDimensionEnum.ChangeType.getNumber()));
            return map;
        });
    }

    public static Map<String, Object> getOccupation(BizModel model, Map<Long, Map<String, Map<String, Object>>> cache) {
        return get(model, cache, OCCUPATION);
    }

    public static Map<String, Object> getExecuted(BizModel model, Map<Long, Map<String, Map<String, Object>>> cache) {
        return get(model, cache, EXECUTED);
    }

    /** The member of a change type read by getOccupation / getExecuted. */
    public static Member loadChangeType(Map<String, Object> changeType) {
        Member member = new Member();
        // The casts assume the map came from get; id is null for a member that was not found.
        member.setId((Long) changeType.get("id"));
        member.setNumber((String) changeType.get("number"));
        member.setName((String) changeType.get("name"));
        member.setDimension((kd.epm.eb.common.model.Dimension) changeType.get("dimension"));
        return member;
    }
}
