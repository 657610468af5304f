/*
 * Builds a user's member permissions on a model from data-permission records. permRows turns each
 * qualifying record's detail rows into a map of dimension number to member ids, using expand.
 * getPermChecker narrows those rows to the dimensions asked for and wraps them in a checker.
 * getPermMembIds unions them into the member ids the user may or may not use. Managers, and
 * dimensions outside permission control, skip the records.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * A user's member permissions on a model: from the data-permission records of the user with at least
 * the asked permission (of the business model, or of every one), each row allowing per dimension the
 * members in its members' ranges (or having its property values). Model managers may use everything.
 */
public final class DimMembPermHelper {

    /**
     * Static helpers only. The class is never instantiated.
     */
    private DimMembPermHelper() {
    }

    /** The rows that grant the user the permission: per row, dimension number to allowed member ids. */
    static List<Map<String, Set<Long>>> permRows(Long modelId, Long bizModelId, Long userId, DimMembPermType type) {
        // Each record becomes as many rows as it has detail arrays. A user is granted a member if
        // any one row allows it.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<Map<String, Set<Long>>> rows = new ArrayList<>();
        for (DimMembPermRecord r : MembPermRecordUtil.readMainRecordByModel(modelId, PermGroupEnum.DATA).values()) {
            // A record counts only if it belongs to this user and its type index is at least the
            // asked one. With index 2 it serves asks of index 1 or 2, but not 3.
            if (!IDUtils.equals(r.getUserId(), userId) || r.getPermType() < type.getIndex()) {
                continue;
            }
            // The record is skipped only when both it and the call name a business model and the
            // two differ. A record without one applies to every business model.
            if (IDUtils.isNotNull(r.getBizModelId()) && IDUtils.isNotNull(bizModelId) && !r.getBizModelId().equals(bizModelId)) {
                continue;
            }
            // Position i of this list names the dimension of column i in each detail array.
            List<String> shortNums = DimMembPermUtil.getDimShortNumsByStr(r.getDimNumsStr(), false);
            // Keyed by the same short-number text form as the record's list, so the two can be
            // compared directly.
            Map<String, Dimension> dimByShort = new HashMap<>();
            for (Dimension d : cache.getDimensionList()) {
                dimByShort.put(DimMembPermUtil.getDimShortNumsStr(d.getShortNumber()), d);
            }
            for (DimMembPermDetailRecord[] members : r.getAllDetailRecords().values()) {
                Map<String, Set<Long>> row = new HashMap<>();
                // Stops at the shorter of the two lengths. Unknown dimensions and null cells are
                // skipped, which leaves that dimension out of the row. getPermMembIds reads a
                // missing dimension as no limit.
                for (int i = 0; i < members.length && i < shortNums.size(); i++) {
                    Dimension dim = dimByShort.get(shortNums.get(i));
                    if (dim == null || members[i] == null) {
                        continue;
                    }
                    // Two columns mapping to one dimension add their members to the same set.
                    row.computeIfAbsent(dim.getNumber(), k -> new LinkedHashSet<>()).addAll(expand(modelId, cache, dim, members[i]));
                }
                // A row is added even when it is empty.
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * A detail that is not a member is read as a property value, and gives every member of the
     * dimension having that value. A member detail gives the member and the members in its range.
     */
    private static Set<Long> expand(Long modelId, IModelCacheHelper cache, Dimension dim, DimMembPermDetailRecord d) {
        Set<Long> ids = new LinkedHashSet<>();
        if (!d.isMember()) {
            for (Member m : MemberPropCacheService.getOrCreate(modelId).getMembersByPropValues(dim.getId(), d.getViewId(), d.getMemberId())) {
                ids.add(m.getId());
            }
            return ids;
        }
        Member m = dim.getMember(d.getViewId(), d.getMemberId());
        // A member missing from the view gives an empty set. The row then still names the
        // dimension but allows none of its members.
        if (m == null) {
            return ids;
        }
        // A stored range of 0 is read as ALL.
        int range = d.getRange() == 0 ? RangeEnum.ALL.getIndex() : d.getRange();
        for (Member x : ModelCacheHelper.inRange(m, range)) {
            ids.add(x.getId());
        }
        return ids;
    }

    private static boolean isManager(Long modelId, Long userId) {
        // A user with root permission on the model counts as its manager.
        return ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
    }

    /** The checker of the user's permission over the dimensions under permission (the given ones). */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dims, Long userId,
            DimMembPermType type) {
        // With no dimensions asked for, or for a manager, the no-argument checker is returned
        // instead of one built from the records.
        if (dims == null || dims.isEmpty() || isManager(modelId, userId)) {
            return new DimMemberPermChecker();
        }
        List<Map<String, Set<Long>>> rows = new ArrayList<>();
        for (Map<String, Set<Long>> row : permRows(modelId, bizModelId, userId, type)) {
            Map<String, Set<Long>> kept = new HashMap<>();
            // Keeps only the asked dimensions. A row left empty by this is still kept, as its own
            // row.
            for (String dim : dims) {
                if (row.containsKey(dim)) {
                    kept.put(dim, row.get(dim));
                }
            }
            rows.add(kept);
        }
        return new DimMemberPermChecker(ModelCacheContext.getOrCreate(modelId), rows);
    }

    /** The checker over the model's dimensions under permission, for the dataset's business model. */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, Long userId, DimMembPermType type) {
        List<String> dims = new ArrayList<>();
        for (Dimension d : DimMembPermUtil.getPermControlDim(modelId)) {
            dims.add(d.getNumber());
        }
        // The business model is taken from the dataset through the cache, and may be null if the
        // cache maps none.
        Long bizModelId = ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(datasetId);
        return getPermChecker(modelId, bizModelId, dims, userId, type);
    }

    /** The current user's read checker for the dataset. */
    public static DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
        return getPermChecker(modelId, datasetId, UserUtils.getUserId(), DimMembPermType.READ);
    }

    /**
     * The members of the dimension (in the view) the current user has the permission on (hasPerm),
     * or has not.
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType type, boolean hasPerm) {
        Long userId = UserUtils.getUserId();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // Candidate ids are every member of the dimension in the view, in cache order. The result
        // keeps that order.
        Set<Long> all = new LinkedHashSet<>();
        for (Member m : cache.getMembers(viewId, dimNumber)) {
            all.add(m.getId());
        }
        // null means no restriction, and every candidate counts as permitted.
        Set<Long> allowed = null;
        boolean controlled = false;
        // The dimension is controlled if any permission-controlled dimension has this number.
        for (Dimension d : DimMembPermUtil.getPermControlDim(modelId)) {
            controlled |= d.getNumber().equals(dimNumber);
        }
        if (controlled && !isManager(modelId, userId)) {
            allowed = new LinkedHashSet<>();
            // Unions the dimension's ids over the rows. A row lacking the dimension ends the loop
            // with no limit at all. Rows {Entity:{1,2}} and {Entity:{3}} allow {1,2,3}. With no
            // rows, allowed stays empty and nothing is permitted.
            for (Map<String, Set<Long>> row : permRows(modelId, bizModelId, userId, type)) {
                Set<Long> ids = row.get(dimNumber);
                if (ids == null) {
                    allowed = null;
                    break;
                }
                allowed.addAll(ids);
            }
        }
        Set<Long> result = new LinkedHashSet<>();
        for (Long id : all) {
            // hasPerm true keeps the permitted ids, and false keeps the rest, so the two calls
            // split the candidates. From {1,2,3,4} with allowed {1,3}, true gives {1,3} and false
            // gives {2,4}.
            boolean ok = allowed == null || allowed.contains(id);
            if (ok == hasPerm) {
                result.add(id);
            }
        }
        return result;
    }

    public static Set<Long> getPermMemberIds(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType type, boolean hasPerm) {
        // Same result as getPermMembIds, under another name.
        return getPermMembIds(dimNumber, modelId, bizModelId, viewId, type, hasPerm);
    }

    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType type, boolean hasPerm) {
        // Ids the cache cannot resolve in the view are dropped, and equal numbers collapse into
        // one entry.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Set<String> numbers = new LinkedHashSet<>();
        for (Long id : getPermMembIds(dimNumber, modelId, bizModelId, viewId, type, hasPerm)) {
            Member m = cache.getMember(dimNumber, viewId, id);
            if (m != null) {
                numbers.add(m.getNumber());
            }
        }
        return numbers;
    }

    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId, boolean hasPerm) {
        // The current user's READ ids, or the remaining ids when hasPerm is false.
        return getPermMembIds(dimNumber, modelId, bizModelId, viewId, DimMembPermType.READ, hasPerm);
    }
}
