package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * The cache of one model: its head, dimensions, members (per view), views, datasets and business models.
 */
public interface IModelCacheHelper {

    /**
     * The model this cache was made from.
     */
    Model getModelobj();

    Long getModelId();

    /**
     * Null for a null or unknown number.
     */
    Dimension getDimension(String dimNumber);

    Dimension getDimension(Long dimensionId);

    /** All dimensions of the model by number, in sequence. */
    Map<String, Dimension> getDimensionMap();

    /** The dimensions of the dataset by number, in sequence. */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    /**
     * All dimensions in the model's sequence, as a new list each call.
     */
    List<Dimension> getDimensionList();

    /**
     * A dataset that is unknown, or that lists no dimensions, gives all the model's dimensions.
     */
    List<Dimension> getDimensionList(Long datasetId);

    /** The dimensions with the given numbers, in that order (unknown numbers left out). */
    List<Dimension> getDimensionList(String[] dimNumbers);

    /** All dimensions of the model by id. */
    Map<Long, Dimension> getDimensionMapById();

    /**
     * The numbers in the same order as getDimensionList.
     */
    String[] getDimensionNums();

    /**
     * The numbers in the same order as getDimensionList(datasetId).
     */
    String[] getDimensionNums(Long datasetId);

    /**
     * A business model with no view rows, or a null or 0 id, gives all the model's dimensions.
     */
    List<Dimension> getDimensionListByBusModel(Long busModelId);

    /**
     * Null for a null or 0 id.
     */
    Dataset getDataset(Long datasetId);

    /**
     * 0 when the dataset is not found.
     */
    Long getBusModelByDataSet(Long datasetId);

    /** Dimension number to the view the business model uses (only dimensions given a view). */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    /** As getViewsByBusModel, with every view dimension of the model: the default view where none is given. */
    Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId);

    /**
     * Same as getViewsByBusModel for the dataset's business model.
     */
    Map<String, Long> getViewsByDataSet(Long datasetId);

    /**
     * Same as getViewsByBusModelIncludeBase for the dataset's business model.
     */
    Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId);

    /**
     * Null when the business model gives the dimension no view.
     */
    Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber);

    /**
     * Falls back to the dimension's default view when the dataset's business model sets none.
     */
    Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /** Dimension number to the views of the view group the business model uses for it. */
    Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId);

    /**
     * An empty list, never null, when the dimension has no views.
     */
    List<Long> getViewGroupViewsByBusModelAndDimNumber(Long busModelId, String dimNumber);

    Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId);

    List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /**
     * A view id of 0 means the base tree.
     */
    Member getMember(String dimNumber, Long viewId, String memberNumber);

    Member getMember(String dimNumber, Long viewId, Long memberId);

    /** The member of the dimension's base tree. */
    Member getMember(String dimNumber, String memberNumber);

    /** The members in the range (a {@code RangeEnum} index) around the member with the id. */
    List<Member> getMember(String dimNumber, Long viewId, Long memberId, int range);

    /** The members in the range (a {@code RangeEnum} index) around the member, in tree order. */
    List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range);

    /** As getMember with a range, ordered by the members' sequence within each parent (tree order). */
    List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int range);

    /** The members in the range, the hidden (cosmic) members included. */
    List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String memberNumber, int range);

    /** The member in the view the business model uses for the dimension, else in any view, else in the base tree. */
    Member getMemberByAnyView(Long busModelId, String dimNumber, String memberNumber);

    /** As getMemberByAnyView, by the member's id. */
    Member getMemberByAnyView(Long busModelId, String dimNumber, Long memberId);

    /** The member in any view of the dimension (else the base tree). */
    Member getMemberByAnyView(String dimNumber, String memberNumber);

    /** The members in the range around the member found by getMemberByAnyView. */
    List<Member> getMemberByAnyView(String dimNumber, Long busModelId, String memberNumber, int range);

    /**
     * All members of the view, or an empty list for an unknown dimension.
     */
    List<Member> getMembers(Long viewId, String dimNumber);

    /** The members of the view with the given numbers (comma separated); a number not found gives null. */
    List<Member> getMembers(String dimNumber, Long viewId, String memberNumbers);

    /** The members of the view with the given numbers; a number not found gives null. */
    List<Member> getMembers(String dimNumber, Long viewId, Collection<String> memberNumbers);

    /** The members of the base tree down to the level (the roots are level 1). */
    List<Member> getMembers(String dimNumber, int level);

    /** The member of the view whose row in the view (vid) is the given one. */
    Member getMemberByVid(String dimNumber, Long viewId, Long vid);

    /** The leaves at or under the member. */
    List<Member> getLeaf(Member member);

    /**
     * The root of the view; an unknown view gives the dimension's base root.
     */
    Member getRootMember(String dimNumber, Long viewId);

    /** The ancestors of the member, nearest first; with the member itself first when asked. */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** The ancestors of the member, root first; with the member itself last when asked. */
    List<Member> getParentsByOrder(Long viewId, Member member, boolean includeSelf);

    /** The direct children of the member; with the member itself first when asked. */
    List<Member> getChildren(Member member, boolean includeSelf);

    /** The leaf member the given number of leaves after (or before, negative) the member among the dimension's leaves. */
    Member getMemberOffset(String dimNumber, String memberNumber, int offset);

    /**
     * The member is matched by number, so it may come from any view. Null when it is not a leaf or
     * the target is out of range.
     */
    Member getMemberOffset(String dimNumber, Member member, int offset);

    /** Of an account member: metric id to the rate type used when its values are converted. */
    Map<Long, String> getMemberRate(String dimNumber, Long memberId);

    /** The view that holds the member: the given one when it has the member, else the first view that has it. */
    Long getAnalyzeMemberViewId(Long viewId, Member member);
}
