/*
 * Holds one check rule (an ExamineDto) together with its business model id and variable values,
 * and works out the data that depends on them lazily. The parsed formula, the effective member
 * scope per dimension, and the items the formula references are each computed on first access and
 * then cached in instance fields, with no synchronization. getScopes starts from the rule's own
 * scopes, adds members from variable conditions and then removes members matched by remove
 * conditions. initRefMembers fills the referenced-member map, the item list, the per-item dataset
 * dimensions and the item map in one pass, so the first call to any of those getters fills all of
 * them. Model cache helpers come from a static cache that all instances share.
 */
package kd.epm.eb.business.examinev2.domain;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.FillEnvironment;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.var.ReportVarUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class ExamineBo implements Serializable {


    private final ExamineDto examineDto;

    /**
     * Handed unchanged to ReportVarUtil.transVarNumToRealNum in getScopes and to FillEnvironment
     * in initRefMembers; the caller's map is kept by reference, not copied.
     */
    private Map<String, Map<String, String>> varValues;

    private Long busModelId;

    private IExpress expr;

    /**
     * 勾稽取数维度范围
     * 已处理过变量及剔除条件
     */
    private Map<String, Set<String>> scopes;

    /**
     * Filled by ExamineUtils.fillExprRefMembers inside initRefMembers; stays null until one of the
     * reference getters runs.
     */
    private Map<Long, Map<String, Set<String>>> exprRefMembers;

    private List<ExamineItem> examineItemList;

    /**
     * Built last in initRefMembers from examineItemList, keyed by each item's member key.
     */
    private Map<String, ExamineItem> examineItemMap;

    /**
     * 各取数项所在数据集用到的维度编码合集
     */
    private Set<String> usedDimNumbers;

    /**
     * key：取数项的成员键
     * value：该取数项所在数据集的维度编码集合
     */
    private Map<String, Set<String>> memberKeyUsedDimMap;

    /**
     * Only stores the arguments; nothing is parsed, validated or loaded until a getter asks for
     * it.
     */
    public ExamineBo(ExamineDto examineDto, long busModelId, Map<String, Map<String, String>> varValues) {
        this.examineDto = examineDto;
        this.busModelId = busModelId;
        this.varValues = varValues;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    /**
     * Parses the formula string once and reuses the result; if parsing yields null, the next call
     * parses again.
     */
    public IExpress getExpr() {
        if (expr == null) {
            expr = ExamineUtils.parse(examineDto.getFormulaStr());
        }
        return expr;
    }

    /**
     * Static Guava cache shared by every instance: it holds at most 3 model helpers, drops an
     * entry 10 minutes after its last access, and loads missing models through
     * ModelCacheContext.getOrCreate.
     */
    private static LoadingCache<Long, IModelCacheHelper> modelMap =
            CacheBuilder.newBuilder().maximumSize(3).expireAfterAccess(10, TimeUnit.MINUTES).build(
                    new CacheLoader<Long, IModelCacheHelper>() {
                        @Override
                        public IModelCacheHelper load(Long modelId) {
                            return ModelCacheContext.getOrCreate(modelId);
                        }
                    });

    /**
     * A checked failure from the loader, wrapped in ExecutionException, is swallowed and null is
     * returned; unchecked failures arrive as Guava's UncheckedExecutionException and are not
     * caught here.
     */
    public static IModelCacheHelper getModelCache(Long modelId) {
        IModelCacheHelper modelCache = null;
        try {
            modelCache = ExamineBo.modelMap.get(modelId);
        } catch (ExecutionException executionException) {
        }
        return modelCache;
    }

    /**
     * Computed once. Additions from variable conditions run before removals, so a member that is
     * both added and removed ends up excluded. Example: the rule scope for a dimension is {A}, a
     * variable condition resolves to {B, C} and a remove condition matches {C}; the result is {A,
     * B}.
     */
    public Map<String, Set<String>> getScopes() {
        if (this.scopes == null) {
            this.scopes = new HashMap<>(16);
            // Each scope set is copied into a new HashSet, so the adds and removes below do not
            // change the sets held by the DTO.
            this.examineDto.getScopes().forEach((k, v) -> this.scopes.put(k, new HashSet<>(v)));

            IModelCacheHelper modelCache = getModelCache(this.examineDto.getModelId());
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.examineDto.getModelId());
            // The business model's default view id for each dimension number, used whenever a
            // condition carries no usable view id of its own.
            Map<String, Long> viewMap = modelCache.getViewsByBusModel(getBusModelId());

            if (!MapUtils.isEmpty(this.examineDto.getVarConditions())) {
                for (Map.Entry<String, List<MemberCondition>> entry : this.examineDto.getVarConditions().entrySet()) {
                    String dimNumber = entry.getKey();
                    // A dimension that has only conditions and no rule scope starts from an empty
                    // set.
                    Set<String> scope = this.scopes.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
                    for (MemberCondition memberCondition : entry.getValue()) {
                        // Error text naming the rule number, the dimension and the variable
                        // number; it is handed to the resolver together with the variable values.
                        String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。",
                                "ReportVarUtil_8", "epm-eb-spread", new Object[] {examineDto.getNumber(), dimNumber, memberCondition
                                        .getNumber()});
                        String realMemberNumber = ReportVarUtil.transVarNumToRealNum(this.examineDto.getModelId(),
                                dimNumber, memberCondition.getNumber(), this.varValues, msg);
                        Long viewId = viewMap.get(dimNumber);
                        // A non-empty view id on the condition overrides the default, but a parsed
                        // value below 1 (for example "0") falls back to the default view;
                        // non-numeric text makes Long.parseLong throw.
                        if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                            viewId = Long.parseLong(memberCondition.getViewId());
                            if (viewId.longValue() < 1L)
                                viewId = viewMap.get(dimNumber);
                        }
                        // The range string is parsed as an int and passed to getMember, which
                        // returns the member list for that range; a null or non-numeric range
                        // makes Integer.parseInt throw.
                        List<Member> member = modelCache.getMember(dimNumber, viewId, realMemberNumber,
                                Integer.parseInt(memberCondition.getRange()));

                        Set<String> memNumberSet = member.stream().map(BaseCache::getNumber)
                                .collect(Collectors.toSet());

                        scope.addAll(memNumberSet);
                    }
                }
            }

            // Remove conditions only subtract from the scope; a number that is not in the set is
            // ignored by removeAll.
            if (!MapUtils.isEmpty(this.examineDto.getRemoveConditions())) {
                for (Map.Entry<String, List<MemberCondition>> entry : this.examineDto.getRemoveConditions().entrySet()) {
                    String dimNumber = entry.getKey();
                    Set<String> scope = this.scopes.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
                    for (MemberCondition memberCondition : entry.getValue()) {
                        Long viewId = viewMap.get(dimNumber);
                        if (StringUtils.isNotEmpty(memberCondition.getViewId())) {
                            viewId = Long.parseLong(memberCondition.getViewId());
                            if (viewId.longValue() < 1L)
                                viewId = viewMap.get(dimNumber);
                        }
                        // For a property condition, the custom property value is looked up by the
                        // condition's long number, and every member carrying that value in the
                        // chosen view is removed.
                        if (memberCondition.isProp()) {
                            CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(
                                memberPropCache, dimNumber, memberCondition.getLongnumber());

                            List<Member> propMemberList =MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);

                            Set<String> propSet = propMemberList.stream().map(BaseCache::getNumber)
                                    .collect(Collectors.toSet());
                            scope.removeAll(propSet);
                        } else {
                            String realMemberNumber = null;
                            // Variable conditions are resolved to a real member number first; any
                            // other condition uses its number as written.
                            if (memberCondition.isVariable()) {
                                String msg = ResManager.loadResFormat("勾稽关系[%1]使用到的%2维度变量%3没有设置值，请在方案中设置。",
                                        "ReportVarUtil_8", "epm-eb-spread", new Object[] {examineDto.getNumber(), dimNumber, memberCondition
                                                .getNumber()});
                                realMemberNumber = ReportVarUtil.transVarNumToRealNum(this.examineDto.getModelId(),
                                        dimNumber, memberCondition.getNumber(), this.varValues, msg);
                            } else {
                                realMemberNumber = memberCondition.getNumber();
                            }

                            List<Member> member = modelCache.getMember(dimNumber, viewId, realMemberNumber,
                                    Integer.parseInt(memberCondition.getRange()));

                            Set<String> memNumberSet = member.stream().map(BaseCache::getNumber)
                                    .collect(Collectors.toSet());
                            scope.removeAll(memNumberSet);
                        }
                    }
                }
            }
        }
        return this.scopes;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    /**
     * Each of these getters checks only its own field, but initRefMembers assigns all five fields
     * together, so after the first call none of them runs it again.
     */
    public Map<Long, Map<String, Set<String>>> getExprRefMembers() {
        if (this.exprRefMembers == null) {
            initRefMembers();
        }
        return this.exprRefMembers;
    }

    public List<ExamineItem> getExamineItemList() {
        if (this.examineItemList == null) {
            initRefMembers();
        }
        return examineItemList;
    }

    public Map<String, ExamineItem> getExamineItemMap() {
        if (this.examineItemMap == null) {
            initRefMembers();
        }
        return examineItemMap;
    }

    public Set<String> getUsedDimNumbers() {
        if (this.usedDimNumbers == null) {
            initRefMembers();
        }
        return usedDimNumbers;
    }

    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        if (memberKeyUsedDimMap == null) {
            initRefMembers();
        }
        return memberKeyUsedDimMap;
    }

    /**
     * The order of steps matters: fillExprRefMembers must populate exprRefMembers and
     * examineItemList before the loop reads the items. The item map is built last, and
     * Collectors.toMap throws IllegalStateException if two items share a member key.
     */
    private void initRefMembers() {
        this.exprRefMembers = new HashMap<>(16);
        this.examineItemList = new ArrayList<>(16);

        this.usedDimNumbers = new HashSet<>(16);
        this.memberKeyUsedDimMap = new HashMap<>(16);

        IExpress expr = getExpr();
        // The environment is built from the model helper, the rule, the rule's dataset id and the
        // variable values. It is passed to fillExprRefMembers, which fills the two collections
        // handed to it.
        FillEnvironment fillEnvironment = new FillEnvironment(getModelCache(this.examineDto.getModelId()),
                this.examineDto, this.examineDto.getDatasetId(), this.varValues, true, true);

        ExamineUtils.fillExprRefMembers(expr, this.exprRefMembers, this.examineItemList, fillEnvironment);

        //按取数项所在数据集收集其用到的维度
        for (ExamineItem examineItem : this.examineItemList) {
            IModelCacheHelper modelCache = getModelCache(this.examineDto.getModelId());
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(itemDatasetId);

            // Stores the key-set view of that dataset's dimension map, not a copy. usedDimNumbers
            // collects the union of these sets across all items.
            this.memberKeyUsedDimMap.put(examineItem.getMemberKey(), dimensionMap.keySet());
            this.usedDimNumbers.addAll(dimensionMap.keySet());
        }
        this.examineItemMap = this.examineItemList.stream().collect(Collectors.toMap(ExamineItem::getMemberKey, v -> v));
    }
}
