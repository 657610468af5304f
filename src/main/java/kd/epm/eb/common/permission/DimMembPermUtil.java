package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * The dimensions under member permission: the model's setting (eb_permcontroldim: model,
 * permcontroldim "!"-joined dimension numbers) and the dimension lists of the permission records
 * ("!"-joined short numbers).
 */
public final class DimMembPermUtil {

    /**
     * split reads this as a regex; "!" has no special meaning there, so it splits literally.
     */
    static final String SEP = "!";

    private DimMembPermUtil() {
    }

    /** The form a dimension's short number takes in a record's dimension list. */
    public static String getDimShortNumsStr(String shortNumber) {
        // Null becomes "" so it can serve as a map key. It is trimmed to match the trimmed parts
        // of getDimShortNumsByStr.
        return shortNumber == null ? "" : shortNumber.trim();
    }

    /** The short numbers of a record's dimension list; with distinct, each once. */
    public static List<String> getDimShortNumsByStr(String dimNumsStr, boolean distinct) {
        List<String> list = new ArrayList<>();
        if (dimNumsStr == null) {
            return list;
        }
        // Parts are trimmed and blanks dropped. For example, " a! !b!a" gives [a, b, a], or [a, b]
        // with distinct.
        for (String s : dimNumsStr.split(SEP)) {
            String t = s.trim();
            if (!t.isEmpty() && (!distinct || !list.contains(t))) {
                list.add(t);
            }
        }
        return list;
    }

    /** The dimensions of the model under member permission. */
    public static List<Dimension> getPermControlDim(Long modelId) {
        List<Dimension> list = new ArrayList<>();
        DynamicObject row = QueryServiceHelper.queryOne("eb_permcontroldim", "permcontroldim",
                new QFilter[]{new QFilter("model", "=", modelId)});
        String nums = row == null ? null : row.getString("permcontroldim");
        // No row, or an empty setting, means no dimension is under member permission.
        if (nums == null || nums.trim().isEmpty()) {
            return list;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        for (String n : nums.split(SEP)) {
            // Numbers the model cache does not know are skipped, so the list can be shorter than
            // the setting.
            Dimension d = cache.getDimension(n.trim());
            if (d != null) {
                list.add(d);
            }
        }
        return list;
    }

    /** The dimension numbers a record's short-number list stands for. */
    static List<String> toDimNumbers(IModelCacheHelper cache, String dimNumsStr) {
        Map<String, String> byShort = new LinkedHashMap<>();
        for (Dimension d : cache.getDimensionList()) {
            // If two dimensions share a short number, the later one wins.
            byShort.put(getDimShortNumsStr(d.getShortNumber()), d.getNumber());
        }
        List<String> nums = new ArrayList<>();
        // Duplicates are kept, so the count matches the row width that readMainRecordByModel uses.
        for (String s : getDimShortNumsByStr(dimNumsStr, false)) {
            String n = byShort.get(s);
            // Unknown short numbers pass through unchanged, so positions stay aligned with the
            // record's list.
            nums.add(n == null ? s : n);
        }
        return nums;
    }

    /** The groups of dimensions granted together in the data permissions of the business model. */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Map<String, PermDimGroup> groups = new LinkedHashMap<>();
        for (DimMembPermRecord r : MembPermRecordUtil.readMainRecordByModel(modelId, PermGroupEnum.DATA).values()) {
            Long biz = r.getBizModelId();
            // A record with no business model (null or 0) fits every business model, and a null
            // bizModelId takes all records.
            if (biz != null && biz != 0L && bizModelId != null && !biz.equals(bizModelId)) {
                continue;
            }
            // One group per distinct dimension string, in first-seen order. "a!b" and "b!a" make
            // two groups.
            groups.computeIfAbsent(r.getDimNumsStr(), k -> {
                PermDimGroup g = new PermDimGroup();
                g.setDimNums(toDimNumbers(cache, k));
                return g;
            });
        }
        return new ArrayList<>(groups.values());
    }
}
