/*
 * Carries the parameters of one reference check, filled through a constructor or the setters and
 * read by the checks. QuoteBaseCheck, for example, builds its SQL from the model, the dimension
 * (null becomes 0), the member type code, the member ids and the resource type. It returns no hits
 * unless a view id is set and the member set is non-empty. The constructors copy the given ids
 * into an insertion-ordered set, while setMemberIds keeps the caller's set itself. clone gives the
 * copy its own member and exclude sets, but the bus model list stays shared.
 */
package kd.epm.eb.business.quote;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * What a reference check is about: members (or dimensions, variables...) of a model, of one dimension, optionally in a view and dataset, with or without their children, and which references count.
 */
public class CheckQuote implements Cloneable {

    private Long modelId;
    private Long dimensionId;
    /**
     * A null or empty id here makes QuoteBaseCheck return an empty set or PASS_RESULT, leaving the
     * answer to the view-group check.
     */
    private Long viewId;
    private Long datasetId;
    private Set<Long> memberIds;
    /**
     * Holds MemberTypeEnum.getType(), compared with t.ftype when quotes are queried.
     */
    private int memberType;
    private boolean checkChild;
    private boolean onlyCurrView;
    private boolean dataCheck;
    /**
     * When non-null, narrows the query to entries of this source type (e.fsourcetype); null counts
     * every resource type.
     */
    private MemberQuoteResourceEnum resourceEnum;
    private Set<MemberQuoteResourceEnum> excludes;
    private List<Long> busModelIds;

    public CheckQuote() {
        // Starts empty rather than null, so the checks can call isEmpty and toArray on it at once.
        this.memberIds = new LinkedHashSet<>(16);
    }

    public CheckQuote(Long modelId, Long dimensionId, Collection<Long> memberIds, MemberTypeEnum memberType) {
        // Delegates with a null view, which is a check made for no view.
        this(modelId, dimensionId, null, memberIds, memberType);
    }

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Collection<Long> memberIds, MemberTypeEnum memberType) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        // A null collection gives an empty set; duplicate ids collapse and the first-seen order is
        // kept, so {7, 3, 7} becomes [7, 3].
        this.memberIds = memberIds == null ? new LinkedHashSet<Long>(16) : new LinkedHashSet<>(memberIds);
        // memberType must not be null, or this line throws NullPointerException.
        this.memberType = memberType.getType();
    }

    /**
     * A copy with its own member set (and exclude set), so the copy can be narrowed freely.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field as it stands, so the fields not reassigned below,
        // busModelIds among them, are shared with the original.
        CheckQuote copy = (CheckQuote) super.clone();
        // Copying the member set here expects it to be non-null; after setMemberIds(null) this
        // line would throw.
        copy.memberIds = new LinkedHashSet<>(memberIds);
        // A null exclude set stays null in the copy.
        copy.excludes = excludes == null ? null : new HashSet<>(excludes);
        return copy;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<Long> memberIds) {
        // Stores the given set itself, so later changes the caller makes to it show through this
        // object.
        this.memberIds = memberIds;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public boolean isCheckChild() {
        return checkChild;
    }

    public void setCheckChild(boolean checkChild) {
        this.checkChild = checkChild;
    }

    public boolean isOnlyCurrView() {
        return onlyCurrView;
    }

    public void setOnlyCurrView(boolean onlyCurrView) {
        this.onlyCurrView = onlyCurrView;
    }

    public boolean isDataCheck() {
        return dataCheck;
    }

    public void setDataCheck(boolean dataCheck) {
        this.dataCheck = dataCheck;
    }

    public MemberQuoteResourceEnum getResourceEnum() {
        return resourceEnum;
    }

    public void setResourceEnum(MemberQuoteResourceEnum resourceEnum) {
        this.resourceEnum = resourceEnum;
    }

    public Set<MemberQuoteResourceEnum> getExcludes() {
        return excludes;
    }

    public void setExcludes(Set<MemberQuoteResourceEnum> excludes) {
        this.excludes = excludes;
    }

    public List<Long> getBusModelIds() {
        return busModelIds;
    }

    public void setBusModelIds(List<Long> busModelIds) {
        this.busModelIds = busModelIds;
    }
}
