package kd.epm.eb.common.decompose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.DecDimension;

/**
 * The dimensions a source cell can be decomposed along.
 */
public class DecDimensionUtil {

    private static final String ACCOUNT = "Account";

    private DecDimensionUtil() {
    }

    /** The dataset of the cell: the dataset of its account member; null when there is none. */
    public static Long getDatasetId(IModelCacheHelper cache, Map<String, String> memberMap) {
        if (cache == null || memberMap == null || memberMap.get(ACCOUNT) == null) {
            return null;
        }
        // The account member is looked up with no view.
        Member account = cache.getMember(ACCOUNT, null, memberMap.get(ACCOUNT));
        return account == null ? null : account.getDatasetId();
    }

    /**
     * The dimensions of the source cell (a JSON object of dimension number to member number) whose member is
     * not a leaf in its view (a JSON object of dimension number to view id; none: the default view), so that
     * values can go down to its children. The scheme limits nothing more here; it is kept for the callers.
     */
    public static List<DecDimension> getDecDimensionListFromSrc(IModelCacheHelper cache, String srcDimensionJson, String viewJson,
                                                                DynamicObject scheme) {
        // An empty list, never null, when nothing can be decomposed.
        List<DecDimension> result = new ArrayList<>(8);
        if (cache == null || srcDimensionJson == null || srcDimensionJson.trim().isEmpty()) {
            return result;
        }
        // Malformed JSON throws from fastjson.
        Map<String, Object> members = JSON.parseObject(srcDimensionJson);
        Map<String, Object> views = viewJson == null || viewJson.trim().isEmpty() ? Collections.<String, Object>emptyMap() : JSON.parseObject(viewJson);
        for (Map.Entry<String, Object> e : members.entrySet()) {
            // Dimensions without a member are skipped.
            if (e.getValue() == null) {
                continue;
            }
            Object view = views.get(e.getKey());
            // A view must be numeric text, for example 12 or "12". Anything else throws
            // NumberFormatException.
            Long viewId = view == null ? null : Long.valueOf(String.valueOf(view));
            Member member = cache.getMember(e.getKey(), viewId, String.valueOf(e.getValue()));
            // Leaves and members not found are skipped. The number stored is the member's own
            // number, not the raw JSON text.
            if (member != null && !member.isLeaf()) {
                result.add(new DecDimension(e.getKey(), member.getNumber(), viewId));
            }
        }
        return result;
    }
}
