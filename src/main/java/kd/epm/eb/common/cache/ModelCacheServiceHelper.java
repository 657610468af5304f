package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * Member reads on a model's cache given the model.
 */
public final class ModelCacheServiceHelper {

    private ModelCacheServiceHelper() {
    }

    /** The members in the range around the member of the base tree. */
    public static List<Member> getMember(Model model, String dimNumber, String memberNumber, int range) {
        // View id 0 stands for no view, so the range is taken in the base tree.
        return ModelCacheContext.getOrCreate(model.getId()).getMember(dimNumber, 0L, memberNumber, range);
    }

    /** The members in the range around the member of the view. */
    public static List<Member> getMember(Model model, String dimNumber, Long viewId, String memberNumber, int range) {
        return ModelCacheContext.getOrCreate(model.getId()).getMember(dimNumber, viewId, memberNumber, range);
    }

    /**
     * The member in each view of the dimension that has it, with the view (the business model's view
     * first); with onlyBusModel just the business model's view.
     */
    public static List<Pair<Member, Long>> getMemberByAnyViewPair(Model model, Long busModelId, String dimNumber,
            String memberNumber, boolean onlyBusModel) {
        // Returns an empty list when the dimension is not in the model's cache.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.getId());
        List<Pair<Member, Long>> pairs = new ArrayList<>();
        Dimension dim = cache.getDimension(dimNumber);
        if (dim == null) {
            return pairs;
        }
        // The business model's view is looked up first so that its pair, when found, always heads
        // the list.
        Long busView = cache.getViewByBusModelAndDimNumber(busModelId, dimNumber);
        if (busView != null) {
            Member m = dim.getMember(busView, memberNumber);
            if (m != null) {
                pairs.add(new Pair<>(m, busView));
            }
        }
        if (onlyBusModel) {
            return pairs;
        }
        for (Long viewId : dim.getViewList()) {
            // Skips the view already checked above so a member is not listed twice; with no
            // business-model view nothing is skipped.
            if (viewId.equals(busView)) {
                continue;
            }
            Member m = dim.getMember(viewId, memberNumber);
            if (m != null) {
                pairs.add(new Pair<>(m, viewId));
            }
        }
        // The base tree is consulted only when no view has the member; its pair carries view 0 as
        // "no view".
        if (pairs.isEmpty()) {
            Member m = dim.getMember(memberNumber);
            if (m != null) {
                pairs.add(new Pair<>(m, 0L));
            }
        }
        return pairs;
    }

    /** The ancestors of the member (in the tree it stands in), nearest first; with the member first when asked. */
    public static List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>();
        // A null member gives an empty list, even with includeSelf.
        if (member == null) {
            return list;
        }
        if (includeSelf) {
            list.add(member);
        }
        // Follows the member's own parent links, so the chain is the one of the tree the member
        // was linked into.
        for (Member p = member.getParent(); p != null; p = p.getParent()) {
            list.add(p);
        }
        return list;
    }
}
