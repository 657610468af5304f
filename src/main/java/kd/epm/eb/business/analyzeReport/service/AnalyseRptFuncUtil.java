/*
 * Static helpers for custom functions in analysis reports, working on the member filter, sort way
 * and show layout steps. parseMembRange2List and parseMembRange2Set turn a member filter into
 * member numbers per dimension, checked against the model cache when one is given. selQuoteInfo
 * walks the steps once to gather the referenced dimension group and condition ids. It appends
 * reference records for those ids and for the filter members to the caller's list, then returns
 * the ids. getDimNumsOnFuncDimGroup and buildShowField read model data for checks and display.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析报告自定义函数的公共处理：成员筛选范围展开、引用关系收集、展示字段文本。
 */
public final class AnalyseRptFuncUtil {

    private AnalyseRptFuncUtil() {
    }

    /**
     * 成员筛选中各维度的成员编码（去重，保持配置顺序）；维度或成员已不存在的略过
     */
    public static Map<String, List<String>> parseMembRange2List(MemberFilter memberFilter, IModelCacheHelper modelCacheHelper) {
        // A linked map, so dimensions keep the order of the filter.
        Map<String, List<String>> result = new LinkedHashMap<>(8);
        if (memberFilter == null || memberFilter.getMemberRanges() == null) {
            return result;
        }
        for (MemberRange memberRange : memberFilter.getMemberRanges()) {
            String dimNum = memberRange.getDimNum();
            // Ranges with an empty dimension or no member list are skipped.
            if (StringUtils.isEmpty(dimNum) || memberRange.getMemberInfoList() == null) {
                continue;
            }
            // Removes duplicates within one range while keeping their order.
            Set<String> numbers = new LinkedHashSet<>(16);
            for (MemberInfo memberInfo : memberRange.getMemberInfoList()) {
                String membNum = memberInfo.getMembNum();
                if (StringUtils.isEmpty(membNum)) {
                    continue;
                }
                // With no cache, every non-empty number is kept. With a cache, only numbers it
                // resolves in the range's view remain.
                Member member = modelCacheHelper == null ? null
                        : modelCacheHelper.getMember(dimNum, memberRange.getViewId(), membNum);
                if (modelCacheHelper == null || member != null) {
                    numbers.add(membNum);
                }
            }
            // Ranges of the same dimension are appended in order, so a member listed in two ranges
            // appears twice. A range whose members all fail to resolve still leaves an empty list
            // for its dimension.
            result.computeIfAbsent(dimNum, k -> new ArrayList<>(numbers.size())).addAll(numbers);
        }
        return result;
    }

    /**
     * 成员筛选中各维度的成员编码集合
     */
    public static Map<String, Set<String>> parseMembRange2Set(MemberFilter memberFilter, IModelCacheHelper modelCacheHelper) {
        Map<String, Set<String>> result = new LinkedHashMap<>(8);
        // Copying into a set drops repeats across ranges of one dimension and keeps first-seen
        // order.
        parseMembRange2List(memberFilter, modelCacheHelper).forEach((dim, members) -> result.put(dim, new LinkedHashSet<>(members)));
        return result;
    }

    /**
     * 业务模型下维度组合中，成员类型为“函数入参”的维度
     */
    public static Set<String> getDimNumsOnFuncDimGroup(Long bizModelId) {
        Set<String> dimNums = new HashSet<>(8);
        // A null business model gives an empty set without querying.
        if (bizModelId == null) {
            return dimNums;
        }
        // Reads one row per member entry of every combination in the business model.
        DynamicObjectCollection rows = QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
                "id,memberentry.dimension.number as dimnumber,memberentry.dimmembertype as membertype",
                new QFilter[]{new QFilter("bizmodel", "=", bizModelId)});
        for (DynamicObject row : rows) {
            // Counts only entries whose member type equals the function parameter index and that
            // have a dimension number. The set keeps each dimension once.
            if (DimMemberTypeEnum.FUNCTION.getIndex().equals(row.getString("membertype"))
                    && StringUtils.isNotEmpty(row.getString("dimnumber"))) {
                dimNums.add(row.getString("dimnumber"));
            }
        }
        return dimNums;
    }

    /**
     * 收集函数引用的维度组、判断条件与筛选成员，引用关系加入 quotes（资源为该函数 resourceId）
     */
    public static VarQuoteInfo selQuoteInfo(Long modelId, Map<FunctionStepEnum, Object> stepDataContainer,
                                            List<MemberQuoteDao> quotes, Long resourceId) {
        // Linked sets remove duplicate ids and keep the order in which they were found.
        Set<Long> dimGroupIds = new LinkedHashSet<>(8);
        Set<Long> conditionIds = new LinkedHashSet<>(8);
        // A null container gives empty results and adds no records.
        Object filterStep = stepDataContainer == null ? null : stepDataContainer.get(FunctionStepEnum.MEMBERFILTER);
        Object sortStep = stepDataContainer == null ? null : stepDataContainer.get(FunctionStepEnum.SORTWAY);
        Object showStep = stepDataContainer == null ? null : stepDataContainer.get(FunctionStepEnum.SHOWLAYOUT);
        // The instanceof checks also cover steps that are absent from the container.
        if (filterStep instanceof MemberFilter) {
            MemberFilter memberFilter = (MemberFilter) filterStep;
            selConditionGroups(memberFilter.getFilterCondition(), dimGroupIds);
            // Member records are added to quotes before the aggregated records.
            addMemberQuotes(modelId, memberFilter, quotes, resourceId);
        }
        if (sortStep instanceof SortWay) {
            SortWay sortWay = (SortWay) sortStep;
            // The sort basis counts only when IDUtils accepts it as a set id.
            if (IDUtils.isNotNull(sortWay.getSortAccord())) {
                dimGroupIds.add(sortWay.getSortAccord());
            }
            selConditionGroups(sortWay.getSortCondition(), dimGroupIds);
        }
        if (showStep instanceof ShowLayout && ((ShowLayout) showStep).getFieldLayoutList() != null) {
            for (FieldLayout fieldLayout : ((ShowLayout) showStep).getFieldLayoutList()) {
                if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldLayout.getFieldType())) {
                    // Show field ids are converted without that check.
                    dimGroupIds.add(IDUtils.toLong(fieldLayout.getShowField()));
                } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldLayout.getFieldType())) {
                    conditionIds.add(IDUtils.toLong(fieldLayout.getShowField()));
                }
            }
        }
        if (!dimGroupIds.isEmpty()) {
            // One record covers all dimension groups, with zero dimension and member ids and the
            // function as resource.
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, dimGroupIds, MemberTypeEnum.DIMGROUP,
                    MemberQuoteResourceEnum.DimGroup, resourceId));
        }
        if (!conditionIds.isEmpty()) {
            // Conditions use the same resource type as dimension groups. Only the member type
            // differs.
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, conditionIds, MemberTypeEnum.JUDGECONDITION,
                    MemberQuoteResourceEnum.DimGroup, resourceId));
        }
        // The returned ids are the same sets used in the records.
        VarQuoteInfo info = new VarQuoteInfo();
        info.setRefDimGroupIds(dimGroupIds);
        info.setRefConditionIds(conditionIds);
        return info;
    }

    private static void selConditionGroups(JudgeCondition judgeCondition, Set<Long> dimGroupIds) {
        if (judgeCondition == null || judgeCondition.getConditionList() == null) {
            return;
        }
        for (Condition condition : judgeCondition.getConditionList()) {
            if (IDUtils.isNotNull(condition.getLeftVal())) {
                dimGroupIds.add(condition.getLeftVal());
            }
            if (IDUtils.isNotNull(condition.getRightVal())) {
                dimGroupIds.add(condition.getRightVal());
            }
        }
    }

    private static void addMemberQuotes(Long modelId, MemberFilter memberFilter, List<MemberQuoteDao> quotes, Long resourceId) {
        // Adds no records when there are no ranges or when IDUtils treats the model id as null.
        if (memberFilter.getMemberRanges() == null || IDUtils.isNull(modelId)) {
            return;
        }
        // Members are resolved by number through the model cache. Ranges whose dimension is not
        // found are skipped.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (MemberRange memberRange : memberFilter.getMemberRanges()) {
            Dimension dimension = modelCache.getDimension(memberRange.getDimNum());
            if (dimension == null || memberRange.getMemberInfoList() == null) {
                continue;
            }
            for (MemberInfo memberInfo : memberRange.getMemberInfoList()) {
                Member member = modelCache.getMember(memberRange.getDimNum(), memberRange.getViewId(), memberInfo.getMembNum());
                if (member != null) {
                    // One record per resolved member, carrying the dimension id and the member id.
                    // Unresolved numbers add nothing.
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(),
                            MemberQuoteResourceEnum.DimGroup, resourceId));
                }
            }
        }
    }

    /**
     * 展示字段的文本：各字段的标题，以逗号连接；没有标题的维度字段取维度名称
     */
    public static String buildShowField(ShowLayout showLayout, IModelCacheHelper modelCacheHelper) {
        // A missing layout or field list gives empty text.
        if (showLayout == null || showLayout.getFieldLayoutList() == null) {
            return "";
        }
        List<String> fields = new ArrayList<>(showLayout.getFieldLayoutList().size());
        for (FieldLayout fieldLayout : showLayout.getFieldLayoutList()) {
            String text = fieldLayout.getTitle();
            // For example, a field titled "Revenue" and an untitled dimension field "Entity" whose
            // name is "Org" give "Revenue,Org". Without a cache, the second field falls back to
            // "Entity".
            if (StringUtils.isEmpty(text) && FieldTypeEnum.DIMMENSION.getValue().equals(fieldLayout.getFieldType())
                    && modelCacheHelper != null) {
                Dimension dimension = modelCacheHelper.getDimension(fieldLayout.getShowField());
                // If the dimension is not found, the raw show field is used.
                text = dimension == null ? fieldLayout.getShowField() : dimension.getName();
            }
            // Untitled fields of other types also fall back to the show field.
            if (StringUtils.isEmpty(text)) {
                text = fieldLayout.getShowField();
            }
            // Fields with no text at all are left out rather than leaving an empty slot between
            // commas.
            if (StringUtils.isNotEmpty(text)) {
                fields.add(text);
            }
        }
        return String.join(",", fields);
    }
}
