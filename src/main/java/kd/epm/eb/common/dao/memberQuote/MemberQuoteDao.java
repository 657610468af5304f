package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * A reference of an object (resource) to members of one dimension of a model (and dataset): the
 * members, with the view and ranges each is referred to in.
 */
public class MemberQuoteDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long datasetId;
    private Long dimensionId;
    /**
     * Keeps insertion order and drops duplicates. The getter returns this set itself, and callers
     * add members through it.
     */
    private final Set<Long> memberIds = new LinkedHashSet<>();
    /**
     * A reference is to plain members unless a constructor or setter says otherwise.
     */
    private MemberTypeEnum memberType = MemberTypeEnum.MEMBER;
    private MemberQuoteResourceEnum resource;
    private Long resourceId;
    /**
     * Both maps are created here and handed out live by their getters, so they are filled in
     * place.
     */
    private final Map<Long, Long> memberViewMap = new HashMap<>();
    private final Map<Long, Set<Integer>> memberRangeMap = new HashMap<>();
    /**
     * Stays null until set.
     */
    private Map<Long, Map<String, String>> extInfo;

    public MemberQuoteDao() {
    }

    /** A reference to members of the dimension, added later. */
    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, MemberQuoteResourceEnum resource, Long resourceId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimensionId = dimensionId;
        this.resource = resource;
        this.resourceId = resourceId;
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberQuoteResourceEnum resource,
            Long resourceId) {
        this(modelId, datasetId, dimensionId, resource, resourceId);
        // A null member id adds nothing.
        if (memberId != null) {
            memberIds.add(memberId);
        }
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Collection<Long> memberIds,
            MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, datasetId, dimensionId, resource, resourceId);
        // memberIds must not be null, since addAll on null throws.
        this.memberIds.addAll(memberIds);
    }

    /** A reference to several things of a kind (variables, dimension groups, ...). */
    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Collection<Long> memberIds, MemberTypeEnum memberType,
            MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberIds, resource, resourceId);
        this.memberType = memberType;
    }

    /** A reference to members with the ranges each is referred to with. */
    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Collection<Long> memberIds,
            MemberQuoteResourceEnum resource, Long resourceId, Map<Long, Set<Integer>> memberRangeMap) {
        this(modelId, datasetId, dimensionId, memberIds, resource, resourceId);
        // A null map is ignored. The entries are copied, but the sets inside stay shared with the
        // caller.
        if (memberRangeMap != null) {
            this.memberRangeMap.putAll(memberRangeMap);
        }
    }

    /** A reference to a thing of another kind (a variable, a dataset, ...). */
    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberTypeEnum memberType,
            MemberQuoteResourceEnum resource, Long resourceId) {
        this(modelId, datasetId, dimensionId, memberId, resource, resourceId);
        this.memberType = memberType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberTypeEnum memberType) {
        this.memberType = memberType;
    }

    public MemberQuoteResourceEnum getResource() {
        return resource;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    /** Member id to the view the member is referred to in. */
    public Map<Long, Long> getMemberViewMap() {
        return memberViewMap;
    }

    /** Member id to the ranges (RangeEnum indexes) the member is referred to with, when other than itself only. */
    public Map<Long, Set<Integer>> getMemberRangeMap() {
        return memberRangeMap;
    }

    public Map<Long, Map<String, String>> getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(Map<Long, Map<String, String>> extInfo) {
        this.extInfo = extInfo;
    }
}
