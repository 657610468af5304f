package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class RuleRelationService {
	private static final Log log = LogFactory.getLog(RuleRelationService.class);

    /**
     * 重建与模板相关的规则
     */
    private void updateRuleTemplateRelation(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        // Returns before the delete when any input is empty, so existing rows are kept in that
        // case.
        if (CollectionUtils.isEmpty(templateTaskDtos) || CollectionUtils.isEmpty(ruleDtoList) || IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<TemplateTaskDto> ruleDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);

        // 批量生成与模板相关的规则数据
        Set<Long> templateIds = templateTaskDtos.stream().map(TemplateTaskDto::getTemplateId).collect(Collectors.toSet());
        // Ids are joined into the SQL text, for example "(1,2,3)". Both sets are non-empty here,
        // so an IN list is never "()".
        String inSql = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));

        Set<Long> ruleIds = ruleDtoList.stream().map(RuleDto::getId).collect(Collectors.toSet());
        String inSqlRule = ruleIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));

        // Removes every existing row for the given template and rule ids, so a rule that no longer
        // matches loses its row. It must run before the inserts, which it would otherwise delete.
        String delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql + " and fbizrule in " + inSqlRule;

        DB.execute(BgBaseConstant.epm, delSql);

        // 重新添加
        String templateSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule) values(?,?,?)";
        String tasklistSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule,ftasklist) values(?,?,?,?)";
        List<Object[]> templateParams = new ArrayList<>(10);
        List<Object[]> taskParams = new ArrayList<>(10);
        for (TemplateTaskDto dto : ruleDtos) {
            for (Long ruleId : dto.getRuleIds()) {
                Long tasklistId = dto.getTasklistId();
                // Rows without a task list use the three-column insert and leave ftasklist unset.
                // Each row gets a fresh global id.
                if (tasklistId == null) {
                    templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
                } else {
                    taskParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId, tasklistId});
                }
            }
        }
        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
        }
        if (!taskParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, tasklistSql, taskParams);
        }
    }

    /**
     * 获取每个模板绑定多个规则集
     */
    private List<TemplateTaskDto> getBindRuleTemplateTaskDtos(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        if (CollectionUtils.isEmpty(templateTaskDtos) || CollectionUtils.isEmpty(ruleDtoList) || IDUtils.isEmptyLong(modelId)) {
            return Collections.emptyList();
        }
        // Templates with no dimension scope are never bound and are not submitted to the pool.
        List<TemplateTaskDto> notEmpList = templateTaskDtos.stream().filter(e -> CollectionUtils.isNotEmpty(e.getDimScopeList()))
                .collect(Collectors.toList());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNumbers = modelCache.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // The latch counts one per submitted template and is counted down in finally, so await
        // returns even when a task throws.
        CountDownLatch latch = new CountDownLatch(notEmpList.size());
        for (TemplateTaskDto dto : notEmpList) {
            // Each task writes only to the rule id collection of its own dto. ruleDtoList,
            // dimNumbers and modelCache are read by all tasks concurrently.
            EpmThreadPools.HALF_CORE_POOL.execute(() -> {
                try {
                    Set<TemplateTaskMemberDto> entityInPageMemberSet = dto.getEntityInPageMemberSet();
                    Set<String> entityPageMemberSet = new HashSet<>(16);
                    if (CollectionUtils.isNotEmpty(entityInPageMemberSet)) {
                        entityPageMemberSet = entityInPageMemberSet.stream().map(TemplateTaskMemberDto::getMemberNumber)
                                .collect(Collectors.toSet());
                    }
                    // 判断模板是否包含了规则集左侧成员
                    for (Map<String, Set<TemplateTaskMemberDto>> map : dto.getDimScopeList()) {
                        Map<String, Set<String>> dataScope = new HashMap<>(16); // 数据范围
                        for (Map.Entry<String, Set<TemplateTaskMemberDto>> entry : map.entrySet()) {
                            // View ids are dropped here; matching is done on member numbers only.
                            Set<String> collect = entry.getValue().stream().map(TemplateTaskMemberDto::getMemberNumber).collect(Collectors.toSet());
                            dataScope.put(entry.getKey(), collect);
                        }

                        // 处理实体维度
                        String entityNumber = SysDimensionEnum.Entity.getNumber();
                        // When the scope has no entity members, the page's entity members stand
                        // in, so the page selection still limits the match.
                        boolean isEmptyEntity = !dataScope.containsKey(entityNumber) || dataScope.get(entityNumber).isEmpty();
                        if (isEmptyEntity && CollectionUtils.isNotEmpty(entityPageMemberSet)) {
                            dataScope.put(entityNumber, entityPageMemberSet);
                        }
                        for (RuleDto ruleDto : ruleDtoList) {
                            boolean relate = checkRelate(dataScope, ruleDto.getLeftMembers(), dimNumbers);
                            // 针对非末级规则且已关联的，再判断下是否所有范围都为末级
                            if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF && relate) {
                                boolean scopeIsLeaf = true;
                                for (Map.Entry<String, Set<TemplateTaskMemberDto>> entry : map.entrySet()) {
                                    String dimNumber = entry.getKey();
                                    Set<TemplateTaskMemberDto> memberSet = entry.getValue();
                                    for (TemplateTaskMemberDto memberDto : memberSet) {
                                        Member member = modelCache.getMember(dimNumber, memberDto.getViewId(), memberDto.getMemberNumber());
                                        if (!member.isLeaf()) {
                                            scopeIsLeaf = false;
                                            break;
                                        }
                                    }
                                    if (!scopeIsLeaf) {
                                        break;
                                    }
                                }
                                relate = !scopeIsLeaf;
                            }
                            if (relate) {
                                dto.getRuleIds().add(ruleDto.getId());
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failing template is logged and skipped, but rule ids added before the
                    // failure stay on it.
                    log.warn("模板绑定规则报错：" + JSON.toJSONString(dto), e);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            // An interrupted wait aborts the whole binding; the pool tasks are not cancelled.
            throw new KDBizException(ResManager.loadKDString("规则绑定模板多线程处理出错。", "RuleRelationService_1", "epm-eb-business"));
        }
        // Only templates that gained at least one rule id are returned.
        List<TemplateTaskDto> ruleDtos = notEmpList.stream().filter(e -> !e.getRuleIds().isEmpty()).collect(Collectors.toList());
        return ruleDtos;
    }

    /**
     * 获取模板关联的规则
     */
    public List<Long> listRuleByTemplateId(Long templateId) {
        List<Long> ruleIds = new ArrayList<>(10);
        // Only rules with status '1' are returned. The callback fills ruleIds, and its return
        // value is not used.
        String sql = "select fid from t_eb_bizruleset where fstatus = '1' and fid in (select fbizrule from t_eb_leafbizruletempdis where ftemplate = ?)";
        DB.query(BgBaseConstant.epm, sql, new Object[]{templateId}, rs -> {
            while (rs.next()) {
                Long ruleId = rs.getLong("fid");
                ruleIds.add(ruleId);
            }
            return ruleIds;
        });
        return ruleIds;
    }

    /**
     * 获取齿轮模板关联的规则
     * @param templateIds 模板ids
     */
    public List<Long> listRuleByApplyTemplateId(Collection<Long> templateIds) {
        List<Long> ruleIds = Lists.newArrayList();
        if (CollectionUtils.isEmpty(templateIds)) {
            return ruleIds;
        }
        QFilter filter = new QFilter("template", "in", templateIds);
        DynamicObjectCollection ruleList = QueryServiceHelper.query("eb_applytemplaterule", "bizrule.id", filter
                .toArray());
        // Not de-duplicated; one entry per matching row.
        ruleIds = ruleList.stream().map(e -> e.getLong("bizrule.id")).collect(Collectors.toList());
        return ruleIds;
    }

    /**
     * 获取已关联规则的模板
     * @param templateIds 模板ids
     */
    public Set<Long> listTemplateByTemplateId(Collection<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            return Collections.emptySet();
        }
        Set<Long> templateIdList = new HashSet<>(10);
        String str = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        // Returns the subset of the given ids that have at least one row. The set removes repeats
        // when a template has several rules.
        String sql = "select ftemplate from t_eb_leafbizruletempdis where ftemplate in " + str;
        DB.query(BgBaseConstant.epm, sql, rs -> {
            while (rs.next()) {
                Long templateId = rs.getLong("ftemplate");
                templateIdList.add(templateId);
            }
            return templateIdList;
        });
        return templateIdList;
    }

    /**
     * 获取已关联规则的应用模板
     * @param templateIds 模板ids
     */
    public Set<Long> listApplyTemplateByTemplateId(Collection<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            return Collections.emptySet();
        }
        Set<Long> templateIdList = new HashSet<>(10);
        String str = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        // Same as listTemplateByTemplateId, but reads t_eb_applytemplaterule.
        String sql = "select ftemplate from t_eb_applytemplaterule where ftemplate in " + str;
        DB.query(BgBaseConstant.epm, sql, rs -> {
            while (rs.next()) {
                Long templateId = rs.getLong("ftemplate");
                templateIdList.add(templateId);
            }
            return templateIdList;
        });
        return templateIdList;
    }

    /**
     * 判断下游是否为上游后续节点
     * @param preNode    上游规则
     * @param nextNode   下游规则
     * @param dimNumbers 有序的维度列表
     * @return 0:当前节点; Integer.MAX_VALUE:不是后续节点; 其他 : 年度偏移值
     */
    public int isRuleSuccessor(RuleDto preNode, RuleDto nextNode, List<String> dimNumbers,
                                Map<Long, Map<String, Boolean>> ruleRightMemberNotLeafMap) {
        // 如果上游是非末级，下游是末级的话，再根据下游右侧成员是否非末级来进一步判断
        boolean handleLeafAndNotLeaf = preNode.getLeafFeature() == LeafFeature.NOTLEAF
                && nextNode.getLeafFeature() == LeafFeature.LEAF;

        Map<String, Integer> nextOffSetMap = nextNode.getOffsetMap();
        Map<String, Map<String, Set<String>>> nextRightMembers = nextNode.getRightMembers();
        Map<String, Map<String, Set<String>>> oriRightMembers = nextNode.getOriRightMembers();
        Map<String, Set<String>> preLeftMembers = preNode.getLeftMembers();

        Map<String, Boolean> rightMemberNotLeafMap = ruleRightMemberNotLeafMap.get(nextNode.getId());
        int markOffset = 0;
        for (Map.Entry<String, Map<String, Set<String>>> entry : nextRightMembers.entrySet()) {
            String memberKey = entry.getKey();
            Integer nextOffset = 0;
            if (nextOffSetMap != null && nextOffSetMap.containsKey(memberKey)) {
                nextOffset = nextOffSetMap.get(memberKey);
            }
            Map<String, Set<String>> nextRightMember = entry.getValue();
            // When the original right members exist for this key, they are compared instead of the
            // rebuilt ones.
            if (oriRightMembers.containsKey(memberKey)) {
                nextRightMember = oriRightMembers.get(memberKey);
            }
            boolean relate = checkRelate(preLeftMembers, nextRightMember, dimNumbers);
            if (relate && handleLeafAndNotLeaf && rightMemberNotLeafMap != null) {
                Boolean isNotLeaf = rightMemberNotLeafMap.get(memberKey);
                // Only an explicit false drops the link; a missing key or a null value keeps it.
                if (BooleanUtils.isFalse(isNotLeaf)) {
                    relate = false;
                }
            }
            if (relate) {
                // 无年度偏移的关联，直接返回
                if (nextOffset == 0) {
                    return nextOffset;
                }
                // 还没找到前一条，先赋值再继续找
                markOffset = nextOffset;
            }
        }
        // markOffset can only be non-zero here, because any offset-0 link has already returned. So
        // 0 means no right member linked to the predecessor's left side.
        if (markOffset == 0) { // 没有链接关系，不是上下游关系
            return Integer.MAX_VALUE;
        } else {
            return markOffset;
        }
    }

    public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
        // rightMembers重组：右侧缺少的维度，使用左侧维度补充（函数引用的维度置空）；预算期间根据年度偏移重新取值
        for (RuleDto rule : rules) {
            Map<String, Integer> offsetMap = rule.getOffsetMap();
            List<RuleFunction> ruleFunctions = rule.getFunctions();
            Map<String, Set<String>> ruleFunctionRefDimNumMemKeyMap = new HashMap<>(16);
            if (CollectionUtils.isNotEmpty(ruleFunctions)) {
                for (RuleFunction ruleFunction : ruleFunctions) {
                    Map<String, Object> allValues = ruleFunction.getAllValues();
                    if (allValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey()) && allValues.containsKey("refMemKey")) {
                        String refMemKey = (String) allValues.get("refMemKey");
                        String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        Set<String> ruleFunctionRefDimNumSet = ruleFunctionRefDimNumMemKeyMap.computeIfAbsent(refMemKey, k -> new HashSet<>(16));
                        ruleFunctionRefDimNumSet.add(dimNum);
                    }
                }
            }
            // rightMemberScope is the map held inside the rule. Every put below changes the rule's
            // right members in place, and the same list is returned.
            for (Map.Entry<String, Map<String, Set<String>>> rightItem : rule.getRightMembers().entrySet()) {
                String memberKey = rightItem.getKey();
                Map<String, Set<String>> rightMemberScope = rightItem.getValue(); // 直接反映到rule上
                Integer offset = 0;
                if (offsetMap != null && offsetMap.containsKey(memberKey)) {
                    offset = offsetMap.get(memberKey);
                }
                Integer finalOffset = offset;

                Set<String> movDimSet = Sets.newHashSetWithExpectedSize(10); // 从左侧补充的维度
                Set<String> bgMembers = new HashSet<>(16);
                // 以下处理，右侧缺少的维度取左侧范围、预算期间取左侧偏移后的值
                rule.getLeftMembers().forEach((k, v) -> {
                    if (!rightMemberScope.containsKey(k)) {
                        if(ruleFunctionRefDimNumMemKeyMap.containsKey(memberKey) && ruleFunctionRefDimNumMemKeyMap.get(memberKey).contains(k)) {
                            // A dimension used by a function on this right member gets an empty
                            // set. checkIntersect never treats an empty set as overlapping, so
                            // this right member cannot link on that dimension.
                            rightMemberScope.put(k, new HashSet<>(16));
                        } else {
                            movDimSet.add(k);
                            // For a non-zero year offset, the left budget-period members are
                            // shifted by that offset. Members with no shifted counterpart are
                            // dropped, and if all are dropped the empty set never intersects.
                            if (finalOffset != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(k)) {
                                bgMembers.clear();
                                for (String memberNumber : v) {
                                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, finalOffset);
                                    // 没有偏移后的成员则跳过
                                    if (memberOffset != null) {
                                        bgMembers.add(memberOffset.getNumber());
                                    }
                                }
                                rightMemberScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), bgMembers);
                            } else {
                                // The left set is shared here, not copied. The expansion below
                                // therefore puts a new set instead of changing rMemSet.
                                rightMemberScope.put(k, v);
                            }
                        }
                    }
                });
                // After the left fill-in, the right scope must hold the Metric dimension with at
                // least one member. Only its first member decides whether expansion applies.
                String metNumber = rightMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
                Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
                // 非末级规则且指标可汇总时，将补充维度的非末级成员展开为其全部下级
                if (rule.getLeafFeature() != LeafFeature.LEAF && metMember.hasAgg()) {
                    for (Map.Entry<String, Set<String>> entry : rightMemberScope.entrySet()) {
                        Set<String> rMemSet = entry.getValue();
                        String dimNumber = entry.getKey();

                        // Only dimensions copied from the left are expanded; dimensions written on
                        // the right side keep their members.
                        if (!movDimSet.contains(dimNumber)) {
                            continue;
                        }
                        Set<String> newSet = Sets.newHashSetWithExpectedSize(10);
                        for (String rMem : rMemSet) {
                            if (modelCache.getMember(dimNumber, rule.getViewMap().get(dimNumber), rMem).isLeaf()) {
                                newSet.add(rMem);
                            } else {
                                // A non-leaf member is replaced by the members returned for
                                // RangeEnum.ALL under the rule's view for that dimension.
                                newSet.addAll(modelCache.getMember(dimNumber, rule.getViewMap().get(dimNumber),
                                        rMem, RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            }
                        }
                        rightMemberScope.put(dimNumber, newSet);
                    }
                }
            }
        }
        return rules;
    }

    public boolean checkRelate(Map<String, Set<String>> dataScope, Map<String, Set<String>> ruleScope, List<String> dimNumbers) {
        // 判断每个维度的范围是否有交集，如果有一个不满足，那么就不相交
        for (String dimNumber : dimNumbers) {
            Set<String> dataCurrentDimMembers = dataScope.get(dimNumber);
            Set<String> ruleCurrentDimMembers = ruleScope.get(dimNumber);

            boolean intersect = checkIntersect(dataCurrentDimMembers, ruleCurrentDimMembers);
            if (!intersect) {
                return false;
            }

        }
        return true;
    }

    private static boolean checkIntersect(Set<String> dataCurrentDimMembers, Set<String> ruleCurrentDimMembers) {
        // Both null matches. Null against an empty set does not match, and null against a
        // non-empty set does. Two non-null sets match only if they share a member, so an empty set
        // never matches anything.
        if (dataCurrentDimMembers == null) {
            if (ruleCurrentDimMembers == null) {
                return true; // 此维度完全匹配
            }
            // 规则此维度范围为空，视为不相交
            if (ruleCurrentDimMembers.isEmpty()) {
                return false;
            }
            // 范围有值
            return true; // 此维度先匹配
        } else {
            if (ruleCurrentDimMembers == null) {
                if (dataCurrentDimMembers.isEmpty()) {
                    return false;
                }
                return true;
            }
            // 判断数据范围是否与规则范围有相交
            if (checkIntersection(dataCurrentDimMembers, ruleCurrentDimMembers)) {
                return true;// 此维度匹配
            }
        }
        return false;
    }
    private static boolean checkIntersection(Set<String> smallerSet, Set<String> largerSet) {
        // 确保smallerSet是较小的集合
        if (smallerSet.size() > largerSet.size()) {
            Set<String> temp = smallerSet;
            smallerSet = largerSet;
            largerSet = temp;
        }
        // 遍历较小的集合，检查是否有元素在较大的集合中存在
        for (String element : smallerSet) {
            if (largerSet.contains(element)) {
                return true; // 有相交的元素
            }
        }
        return false; // 没有相交的元素
    }
}
