package kd.epm.eb.common.reportprocess.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Orgs around an org in an org view.
 */
public class MemberHelper {

    /**
     * Dimension number passed to every cache lookup; the org range is always read from the entity
     * dimension.
     */
    private static final String ENTITY = "Entity";

    private MemberHelper() {
    }

    /** The orgs of the range (a member range code) around the org in the view. */
    public static List<Member> getEntityMemberByView(IModelCacheHelper cache, Long viewId, Long orgId, Integer range) {
        List<Member> result = new ArrayList<>(16);
        // Null cache or org id gives an empty, modifiable list, never null.
        if (cache == null || orgId == null) {
            return result;
        }
        Member org = cache.getMember(ENTITY, viewId, orgId);
        if (org == null) {
            return result;
        }
        // A null range falls back to RangeEnum.ONLY's index.
        int code = range == null ? RangeEnum.ONLY.getIndex() : range;
        // The range lookup takes the org's number, not its id, so the id lookup above must find
        // the org first.
        List<Member> members = cache.getMember(ENTITY, viewId, org.getNumber(), code);
        if (members != null) {
            result.addAll(members);
        }
        return result;
    }

    /** The ids of the orgs of the range around the org in the view. */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper cache, Long viewId, Long orgId, int range) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (Member m : getEntityMemberByView(cache, viewId, orgId, range)) {
            ids.add(m.getId());
        }
        return ids;
    }
}
