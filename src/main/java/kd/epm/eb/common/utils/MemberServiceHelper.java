/*
 * Reads dimension members for budget control, either as stored rows by id or from the model cache
 * by number. It also builds Member objects for dimensions not found in SysDimensionEnum, marks
 * long numbers that lie on each other's paths, and lists the views sharing a view group. Results
 * are keyed by dimension number, then by member id or number. Each method queries the database or
 * the model's IModelCacheHelper directly and keeps no state between calls.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * Reads of dimension members for budget control and checks on members.
 */
public final class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /** The stored members (id, number, name, longnumber) by dimension number and id. */
    public static Map<String, Map<Object, DynamicObject>> queryByIds(Map<String, Dimension> dimensions,
            Map<String, Set<Long>> memberIds) {
        // The capacity is twice the entry count so the map does not resize under the default load
        // factor.
        Map<String, Map<Object, DynamicObject>> result = new HashMap<>(memberIds.size() * 2);
        for (Map.Entry<String, Set<Long>> e : memberIds.entrySet()) {
            Dimension dim = dimensions.get(e.getKey());
            // Dimensions that are missing from the map or have no ids get no entry at all, not an
            // empty one.
            if (dim == null || e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            Map<Object, DynamicObject> members = new HashMap<>(e.getValue().size() * 2);
            // Runs one query per dimension, against that dimension's own member entity.
            for (DynamicObject row : QueryServiceHelper.query(dim.getMemberModel(), "id,number,name,longnumber",
                    new QFilter[]{new QFilter("id", "in", e.getValue())})) {
                // Keys are Long ids from getLong, so lookups need Long keys; ids with no stored
                // row are absent.
                members.put(row.getLong("id"), row);
            }
            result.put(e.getKey(), members);
        }
        return result;
    }

    /** The cached members by dimension number and member number. */
    public static Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> queryByNumber(BizModel bizModel,
            Map<String, Dimension> dimensions, Map<String, Set<String>> memberNumbers) {
        IModelCacheHelper cache = bizModel.getModelCache();
        Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> result = new HashMap<>();
        for (Map.Entry<String, Set<String>> e : memberNumbers.entrySet()) {
            // A number unknown to the dimension map is skipped, but a known dimension still gets a
            // map even when none of its members are found.
            if (!dimensions.containsKey(e.getKey())) {
                continue;
            }
            Map<String, kd.epm.eb.common.cache.impl.Member> members = new HashMap<>();
            for (String number : e.getValue()) {
                kd.epm.eb.common.cache.impl.Member m = cache.getMember(e.getKey(), 0L, number);
                // Numbers the cache does not hold are left out.
                if (m != null) {
                    members.put(number, m);
                }
            }
            result.put(e.getKey(), members);
        }
        return result;
    }

    /** The members of the model's user-defined dimensions, by dimension number and member number. */
    public static Map<String, Map<String, Member>> queryUserDefinedSysMember(BizModel bizModel) {
        Map<String, Map<String, Member>> result = new LinkedHashMap<>();
        IModelCacheHelper cache = bizModel.getModelCache();
        for (Dimension dim : bizModel.getDimensions()) {
            // Skips any dimension whose number matches a SysDimensionEnum entry.
            if (SysDimensionEnum.getEnumByNumber(dim.getNumber()) != null) {
                continue;
            }
            Map<String, Member> members = new LinkedHashMap<>();
            for (kd.epm.eb.common.cache.impl.Member m : cache.getMembers(0L, dim.getNumber())) {
                Member member = Member.loadFromCacheMember(m);
                member.setDimension(dim);
                // Keyed by member number in cache order; a number that appears again replaces the
                // earlier member.
                members.put(m.getNumber(), member);
            }
            result.put(dim.getNumber(), members);
        }
        return result;
    }

    /**
     * Of each long number: TRUE when another of the long numbers lies on its path (an ancestor or a
     * descendant of it), FALSE otherwise.
     */
    public static Map<String, Boolean> checkEntityMembersPathInnerOrg(Long modelId, String entity, Set<String> longNumbers) {
        Map<String, Boolean> result = new HashMap<>(longNumbers.size() * 2);
        for (String ln : longNumbers) {
            boolean conflict = false;
            for (String other : longNumbers) {
                // The "!" separator must follow the prefix: "A!B" and "A!B!C" mark each other
                // TRUE, but "A!B" and "A!BC" do not. Each number is checked against all the
                // others.
                if (!other.equals(ln) && (other.startsWith(ln + "!") || ln.startsWith(other + "!"))) {
                    conflict = true;
                    break;
                }
            }
            result.put(ln, conflict);
        }
        return result;
    }

    /** The views of the view group the view belongs to (the view itself when it is in none). */
    public static List<Long> getViewGroupViewsByViewId(Long viewId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id,viewgroup", new QFilter[]{new QFilter("id", "=", viewId)});
        // A missing view or an empty group falls back to the given view alone.
        Long group = view == null ? 0L : IDUtils.toLong(view.get("viewgroup"));
        if (IDUtils.isNull(group)) {
            ids.add(viewId);
            return ids;
        }
        // Group members are returned sorted by id, and the given view is among them.
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id", new QFilter[]{new QFilter("viewgroup", "=", group)}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Fails: the member does not exist in the dimension (view) used by the template. */
    public static void memberNotExist(String dimNumber, String memberNumber, Long viewId, String templateNumber) {
        // Always throws; the placeholders %1 to %4 are filled with the template, dimension, member
        // and view, in that order.
        throw new KDBizException(ResManager.loadKDString("模板%1中维度%2的成员%3在视图%4中不存在。", "MemberServiceHelper_0",
                "epm-eb-common", templateNumber, dimNumber, memberNumber, viewId));
    }
}
