/*
 * Scheduled-task contract that runs data integration schemes named in task parameters;
 * implementations only supply isOutput, which picks the scheme form and the input or output type.
 * execute parses the "number" parameter into groups, resolves the enabled scheme ids, and empties
 * any group with an unresolved member. It then maps each group to collection conditions and drops
 * schemes that fail the account, period or view checks. Each surviving condition starts one
 * integration run. Errors from all groups are gathered and thrown together after every group has
 * been tried.
 */
package kd.epm.eb.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.DataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public interface DataIntegrationTaskBase {
    Log log = LogFactory.getLog(DataIntegrationTaskBase.class);

    /**
     * 提供给子类的默认实现,子类根据自定义参数进行实现,只用返回List<List<String>>
     * 如:计划任务的参数number=Recon|YF,Recon2
     *    则解析后为[[Recon,YF],[Recon2]]
     */
    default List<List<String>> getAllSchemeNumbers(Map<String, Object> paramMap){
        // Commas split groups and pipes split numbers within a group, so "A|B,C" gives
        // [[A,B],[C]]; only the whole string is trimmed, not each part, and a missing or
        // non-string value gives an empty list.
        List<List<String>> allNumbers = new ArrayList<>(16);
        // 单个:paramMap.get("number") = Recon1...  分组: Recon1,Recon2 , Recon1|Recon2,Recon4...
        Object numberInfo  = paramMap.get("number");
        if (numberInfo instanceof String) {
            for (String numberPart : ((String) numberInfo).trim().split(",")) {
                allNumbers.add(Arrays.stream(numberPart.split("\\|")).collect(Collectors.toList()));
            }
        }
        return allNumbers;
    }

    default Map<String,Long> getAllSchemeIds(List<List<String>> schemeNumbers,Map<String, Object> paramMap){
        // Groups are flattened into one set so each number is queried once, even when it appears
        // in several groups.
        Set<String> numbers = new HashSet<>(16);
        schemeNumbers.forEach(numbers::addAll);
        QFilter qFilter = new QFilter("number", "in", numbers);
        qFilter.and("type", "=", isOutput() ? DataIntegrationType.OUTPUT.getVal() : DataIntegrationType.INPUT.getVal());
        // 只执行启用的
        qFilter.and("status", "=", true);

        // 如果参数传了体系编码则按体系过滤（未传体系则按方案编码全局查询）
        String modelNumber = MapUtils.getString(paramMap, "modelNumber");
        if(StringUtils.isNotBlank(modelNumber)) {
            // The model is matched on shownumber; an unknown model number throws before any scheme
            // is queried.
            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=", modelNumber).toArray());
            if (model == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的体系不存在", "DataIntegrationTaskBase_1", "epm-eb-business", new Object[]{modelNumber}));
            }
            qFilter.and("modelid", "=", model.getLong("id"));
        }

        // Maps scheme number to id; without a modelNumber filter, rows sharing a number overwrite
        // each other, so only the last one read is kept.
        Map<String, Long> result = new HashMap<>(numbers.size());
        DynamicObjectCollection diDy = QueryServiceHelper.query(getSchemeFormKey(), "id,number", qFilter.toArray());
        diDy.forEach(row->result.put(row.getString("number"), row.getLong("id")));
        return result;
    }

    default void execute(Map<String, Object> paramMap) {
        log.info("数据集成采集定时任务参数：" + JSON.toJSONString(paramMap));
        // 分组方案编码及分组标识,如：[[showNmber1,showNmber2],[showNmber3]] 同一分组的编码通过|分隔
        List<List<String>> allSchemeNumbers = this.getAllSchemeNumbers(paramMap);
        // 所有分组方案ID
        Map<String, Long> allSchemeIds = this.getAllSchemeIds(allSchemeNumbers, paramMap);
        // 方案ID按组分割
        List<Set<Long>> schemeIdsGroup = new ArrayList<>(16);
        // 参数async为1或true时为true
        Object doSynchronizedParam = paramMap.get("async");
        // Only the string "1", the string "true" or Boolean true turn on async; other values such
        // as "TRUE" or the integer 1 leave it false.
        boolean async = "1".equals(doSynchronizedParam) || "true".equals(doSynchronizedParam) || (doSynchronizedParam instanceof Boolean && (Boolean) doSynchronizedParam);

        allSchemeNumbers.forEach(numbers-> {
            Set<Long> ids = new HashSet<>(numbers.size());
            // A missing or disabled number has no id and adds nothing, so the set is short by it
            // (and by duplicates).
            numbers.forEach(numb -> ids.add(allSchemeIds.get(numb)));
            // Numbers with no id put null into the set, so null is removed before the sizes are
            // compared.
            ids.remove(null);
            // 获取分组中满足条件的方案数量与分组数不相等,说明分组中存在不满足执行条件的方案
            // 同组中只要有一个方案不合法,则该分组不执行
            if (ids.size() != numbers.size()) {
                ids.clear();
            }
            // Every group is added, even an empty one, so schemeIdsGroup stays index-aligned with
            // allSchemeNumbers and the condition list.
            schemeIdsGroup.add(ids);
        });

        // 根据方案分组匹配所有可能的采集条件,一组可能匹配多个采集条件  [[scheme1,scheme2],[scheme3,scheme4]] -> [[condition1,condition2],[condition3]]
        List<List<Long>> conditionIdsBySchemesGroup = EASDataIntegrationUtil.getConditionIdsBySchemesGroup(schemeIdsGroup);

        List<String> errorInfo = new LinkedList<>();
        // Shared across all groups so view lookups for a scheme already seen can be reused.
        Map<Long, Map<String, Long>> schemeViewCache = new HashMap<>(16);
        for (int index = 0; index < allSchemeNumbers.size(); index++) {
            // 一条采集条件配多个执行方案（启用的），可能有0条（即未匹配上任一启用的采集条件）
            List<Long> conditionIds = conditionIdsBySchemesGroup.get(index);
            Set<Long> schemeIds = schemeIdsGroup.get(index);
            List<String> schemeNumbers = allSchemeNumbers.get(index);
            // No matching condition: an emptied group means a missing or disabled scheme, and a
            // non-empty one means no enabled condition matched.
            if (conditionIds.isEmpty()) {
                // 分组的方案也为空，说明分组中有不存在或未启用的方案
                if (schemeIds.isEmpty()) {
                    errorInfo.add(ResManager.loadResFormat("分组中有不存在的或未启用的方案：%1", "DataIntegrationTaskBase_2", "epm-eb-business", new Object[]{schemeNumbers}));
                } else {
                    errorInfo.add(ResManager.loadResFormat("未匹配上启用的执行方案：%1", "DataIntegrationTaskBase_3", "epm-eb-business", new Object[]{schemeNumbers}));
                }
            } else {
                // 获取可执行的采集条件（即采集条件是启用的，且设置为任务调度才可执行）
                List<DataIntegrationQCondition> dataIntegrationQueryMap = DataIntegrationService
                        .getDataIntegrationQueryMap(conditionIds, true);
                // Conditions matched, but none passed the executable filter requested by the true
                // argument.
                if (dataIntegrationQueryMap.isEmpty()) {
                    errorInfo.add(ResManager.loadResFormat("未匹配上设置为定时任务状态的执行方案：%1", "DataIntegrationTaskBase_4", "epm-eb-business", new Object[]{schemeNumbers}));
                } else {
                    // 获取方案视图
                    Map<Long, Map<String, Long>> schemViewMap = DataIntegrationService
                            .getDataIntegrationSchemeViewMap(schemeIds,schemeViewCache);
                    dataIntegrationQueryMap.forEach(conditionInfo -> {
                        List<DataIntegrationQuery> queryList = conditionInfo.getQueryList();
                        // schemeIds is changed in place, so schemes dropped while handling one
                        // condition stay dropped for the group's later conditions.
                        Map<String, Object> map = DataIntegrationService.checkAccountAndPeriod(schemeIds, queryList);
                        if (!map.isEmpty()) {
                            errorInfo.add((String) map.get("errorMsg"));
                            // The cast expects the check to return a HashSet under errorScheme and
                            // a String under errorMsg.
                            Set<Long> errorScheme = (HashSet<Long>) map.get("errorScheme");
                            schemeIds.removeAll(errorScheme);
                        }
                        // 校验执行视图是否跟方案视图一致
                        if (CollectionUtils.isNotEmpty(schemeIds)) {
                            // 提取出视图不一致的方案ID
                            Set<Long> viewErrorScheme = DataIntegrationService.getViewErrorScheme(schemeIds, schemViewMap, queryList);
                            if (CollectionUtils.isNotEmpty(viewErrorScheme)) {
                                List<String> schemenumberList = new ArrayList<>(16);
                                // 遍历匹配到的方案编码,匹配到视图不一致的方案编码
                                for (Map.Entry<String, Long> schemeInfo : allSchemeIds.entrySet()) {
                                    if (viewErrorScheme.contains(schemeInfo.getValue())) {
                                        schemenumberList.add(schemeInfo.getKey());
                                    }
                                }
                                errorInfo.add(ResManager.loadResFormat("执行条件中维度视图和方案中维度视图不一致的方案编码：%1", "DataIntegrationTaskBase_5", "epm-eb-business", new Object[]{String.join(",", schemenumberList)}));
                                schemeIds.removeAll(viewErrorScheme);
                            }
                        }
                        if (CollectionUtils.isNotEmpty(schemeIds)) {
                            // Each condition gets its own ExecuteCondition with a freshly
                            // generated global action id.
                            ExecuteCondition executeCondition = new ExecuteCondition();
                            //采集前是否覆盖旧数据
                            executeCondition.setDelOldData(conditionInfo.isDelOldData());
                            //采集条件
                            executeCondition.setFilters(queryList);
                            //多方案执行
                            executeCondition.setTargetSchemeIds(schemeIds);
                            //体系
                            executeCondition.setModelId(conditionInfo.getModelId());
                            //业务模型
                            executeCondition.setBizModelId(conditionInfo.getBizModelId());
                            //任务ID
                            executeCondition.setActionId(GlobalIdUtil.genGlobalLongId());
                            //是否输出
                            executeCondition.setOut(isOutput());
                            DataIntegrationStart dataIntegrationStart = DataIntegrationStart.getInstance(executeCondition);
                            // Runs asynchronously or blocks according to the async flag parsed
                            // above.
                            dataIntegrationStart.run(async);
                        }
                    });
                }
            }
        }
        // Thrown only after every group was processed, so valid groups have already started their
        // runs by then.
        if (errorInfo.size() > 0) {
            throw new KDBizException(errorInfo.toString());
        }
    }

    default String getSchemeFormKey(){
        // Output schemes are read from eb_integration_out and input schemes from eb_integration.
        return isOutput() ? "eb_integration_out" : "eb_integration";
    };

    /**
     * Decides the scheme form, the type filter in getAllSchemeIds and the direction set on each
     * run.
     */
    boolean isOutput();
}
