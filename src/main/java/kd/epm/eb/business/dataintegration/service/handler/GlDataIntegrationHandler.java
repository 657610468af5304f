/*
 * Imports general-ledger balances into the budget model, one accounting period at a time. init
 * resolves the filter map, compiles each mapping group's condition, loads the org id-to-number
 * map, builds a shared BalanceQueryParam from the template orgs and the value formula, and stores
 * the periods to read in a GlIntegrationCusContext. Each readData call queries balances for the
 * next period. convertData swaps the ids in those rows for numbers. getDimMaps, getFieldValue and
 * selToKdCell then pick a mapping group for each row and turn it into cells. init must run first,
 * because the later calls read queryParam, glOrgIdNumMap, conditionExecutors and glDataExp.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.service.DataGatherGLAssInfoService;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.GLDataIntegration;
import kd.epm.eb.business.dataintegration.entity.GLMapCondition;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.GlPeriod;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.ConditionExecContext;
import kd.epm.eb.business.dataintegration.entity.context.GlIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dataintegration.DataIntegrationGetDataType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.GlDataExpContext;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.formula.VariateExpression;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;
import kd.epm.eb.ebBusiness.model.GlServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.commons.lang3.StringUtils;

public class GlDataIntegrationHandler extends DataInIntegrationHandler {

    /**
     * Built once by buildQParam and reused by readData for every period. Each readData call
     * overwrites its period id and account list, so it always reflects the last period read.
     */
    private BalanceQueryParam queryParam;

    // 特殊处理，存放科目号和所属组织合并字符，目的为防止出现科目不同组织，但是科目号相同的情况
    private Map<String, String> toReadAccountOrgMap = new HashMap<>(16);

    /**
     * GL org id to org number, loaded in init. buildQParam inverts it to resolve template org
     * numbers, replaceVal2Number uses it to turn org ids into numbers, and getDimMaps passes it
     * into condition evaluation.
     */
    private Map<Long, String> glOrgIdNumMap;

    /**
     * Value formula parsed in buildQParam. One instance serves all rows, and selToKdCell swaps its
     * context before each calculation.
     */
    private Iexpression glDataExp;

    /**
     * Holds one entry per mapping group, in the same order as getDimMapGroups(). getDimMaps relies
     * on index seq here matching group seq.
     */
    private List<ConditionExecutor> conditionExecutors;

    /**
     * Maps both the number and the field key of the org, account and period field types to the key
     * used in balance rows ("org", "account", "period"), so lookups work with either spelling.
     */
    private static final Map<String, String> fieldKeyMap = new HashMap<>(3);

    static {
        fieldKeyMap.put(GlBizFieldType.ORG.getNumber(), "org");
        fieldKeyMap.put(GlBizFieldType.ACCOUNT.getNumber(), "account");
        fieldKeyMap.put(GlBizFieldType.PERIOD.getNumber(), "period");
        fieldKeyMap.put(GlBizFieldType.ORG.getFieldKey(), "org");
        fieldKeyMap.put(GlBizFieldType.ACCOUNT.getFieldKey(), "account");
        fieldKeyMap.put(GlBizFieldType.PERIOD.getFieldKey(), "period");
    }

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        IntegrationCusContext cusContext = super.init(globalContext);
        Map<String, List<Member>> memberFilters = getMemberFilters();

        GLDataIntegration glIntegration = getGlIntegration();
        // The result is keyed by field-type number and holds lists of ids. toReadAccountOrgMap is
        // passed in here, and getVAccount later reads it to limit the accounts queried.
        Map<String, List<Long>> glFilterParamMap = DataIntegrationInService.getInstance().getGlFilterParamMap(glIntegration, memberFilters,
                getMemberMap(), toReadAccountOrgMap);
        // 加载筛选和条件数据
        initConditionAndSelFilter(glIntegration, glFilterParamMap);
        // 先给查询组织的id和number赋值
        glOrgIdNumMap = EASDataIntegrationUtil.queryGlDataIdNumberMap(GlBizFieldType.ORG,
                glIntegration.getCalculateModel(), glIntegration.getCalculateView(), true);
        //组织树获取，并设置查询语句中要查询的维度
        buildQParam(glFilterParamMap);

        GlIntegrationCusContext glIntegrationCusContext = new GlIntegrationCusContext(cusContext);
        // 准备查询的期间列表
        List<Long> periodIds = glFilterParamMap.getOrDefault(GlBizFieldType.PERIOD.getNumber(), new ArrayList<>(1));
        List<GlPeriod> glPeriods = EASDataIntegrationUtil.loadGlPeriodObj(periodIds);
        glIntegrationCusContext.setToReadPeriods(glPeriods);
        return glIntegrationCusContext;
    }

    @Override
    public Map<String, Long> getSchemeDimviewMap(AbstractDataIntegration dataIntegration,
                                                 List<DataIntegrationQuery> filters) {
        // View ids per target dimension start from the common views. Entries in the scheme then
        // override them, and a later entry wins over an earlier one for the same dimension.
        HashMap<String, Long> resultMap = getCommonView(dataIntegration, filters);
        DynamicObject object = dataIntegration.getObject();
        DynamicObjectCollection dimmapentity = object.getDynamicObjectCollection("dimmapscheme_entry");
        if (CollectionUtils.isNotEmpty(dimmapentity)) {
            for (DynamicObject dynamicObject : dimmapentity) {
                // 获取字段值 dimmemmapjson
                String dimMemMapJson = dynamicObject.getString("dimmemmapjson");
                if (dimMemMapJson != null) {
                    List<DataIntegrationDimMap> dimMapList = ObjectSerialUtil.parseObject(dimMemMapJson,
                            new TypeReference<List<DataIntegrationDimMap>>() {
                            }, new Feature[0]);
                    for (DataIntegrationDimMap dataIntegrationDimMap : dimMapList) {
                        // An explicit member view id on the mapping takes precedence. Otherwise
                        // the view comes from the "view" key in the JSON targetsysinfo of the
                        // referenced eb_integration_map record, loaded once per such mapping.
                        // Dimensions listed in View.NoViewDimNums are skipped.
                        if (IDUtils.isNotNull(dataIntegrationDimMap.getDimmembviewid())) {
                            resultMap.put(dataIntegrationDimMap.getDimtarget(), dataIntegrationDimMap.getDimmembviewid());
                        } else {
                            if (!View.NoViewDimNums.contains(dataIntegrationDimMap.getDimtarget())) {
                                // 查询 视图记录
                                DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_integration_map",
                                        "targetsysinfo",
                                        new QFilter[]{new QFilter("id", "=",
                                                dataIntegrationDimMap.getDimmembmapid())});
                                if (dynamicObject1 != null) {
                                    String info = dynamicObject1.getString(
                                            "targetsysinfo");
                                    // When targetsysinfo is empty or has no "view" key, the
                                    // dimension keeps its common view or has no entry at all.
                                    if (StringUtils.isNotEmpty(info)) {
                                        Map<String, Object> map = JSON.parseObject(info, Map.class);
                                        if (map.containsKey("view")) {
                                            resultMap.put(dataIntegrationDimMap.getDimtarget(), IDUtils.toLong(map.get("view")));
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        return resultMap;
    }

    private void initConditionAndSelFilter(GLDataIntegration glIntegration, Map<String, List<Long>> glFilterParamMap) {
        // 加载映射条件
        conditionExecutors = new ArrayList<>(glIntegration.getDimMapGroups().size());
        // 准备特殊指标额外信息
        Map<Long, String> accountOrgInfo = new HashMap<>(16);
        glIntegration.getDimMapGroups().forEach(group -> {
            List<GLMapCondition> glMapConditionList = group.getCondition();
            if (glMapConditionList != null) {
                glMapConditionList.forEach(condition -> {
                    if (condition.getFieldType() == GlBizFieldType.ACCOUNT) {
                        condition.getMemValues().forEach(memb -> accountOrgInfo.put(memb.getId(), null));
                    }
                });

            }
        });
        // 处理科目的额外信息
        if (accountOrgInfo.size() > 0) {
            // Each found id gets "number,orgnumber", e.g. account 1001 created by org A becomes
            // "1001,A". This is the same combined form that getVAccount produces for row account
            // values. Ids that are not found keep a null value.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("initAccountInfo",
                    GlBizFieldType.ACCOUNT.getFieldFormKey(), "id,number,createorg.number as orgnumber",
                    new QFilter("id", "in", accountOrgInfo.keySet()).toArray(), null)) {
                for (Row row : dataSet) {
                    accountOrgInfo.put(row.getLong("id"),
                            row.getString("number") + "," + row.getString("orgnumber"));
                }
            }


        }
        // 解析各映射组的条件
        glIntegration.getDimMapGroups().forEach(group -> {
            List<GLMapCondition> glMapConditionList = group.getCondition();
            conditionExecutors.add(EASDataIntegrationUtil.parserCondition(glMapConditionList, accountOrgInfo));
        });


    }

    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {

        List<Map<String, Object>> allRowsData = null;

        GlIntegrationCusContext glCusContext = getGlCusContext(cusContext);
        List<GlPeriod> toReadPeriods = glCusContext.getToReadPeriods();
        int currPeriodIndex = glCusContext.getCurrPeriodIndex();

        BalanceQueryParam queryParam = getQueryParam();
        // With no org to query, the run ends at once. sourceRowData is left untouched and no
        // period is consumed.
        if (queryParam.getOrgIds().length == 0) {
            log.info(getGlIntegration().getNumber() + ":glOrg is empty");
            return true;
        }

        // Each call handles one period and advances the index. The return value compares the index
        // from before the advance. With two periods, the calls therefore return false, false, and
        // then true on a third call that reads nothing and sets sourceRowData to null.
        if (currPeriodIndex < toReadPeriods.size()) {
            GlPeriod periodId = toReadPeriods.get(currPeriodIndex);
            // 获取指定科目表下本期间有效的科目信息
            Map<String, Integer> accountType = new HashMap<>(16);
            Map<Long, String> accountIdStrNumMap = new HashMap<>(16);
            // The account maps are rebuilt for each period, because which accounts are valid
            // depends on the period's end date.
            getVAccount(periodId, queryParam.getAccountTableId(), accountType, accountIdStrNumMap);
            glCusContext.setAccountType(accountType);
            glCusContext.setAccountIdStrNumMap(accountIdStrNumMap);
            queryParam.setPeriodId(periodId.getId());
            // Clears the previous period's accounts, then registers each account valid in this
            // period with a null assgrp, so the balance query covers exactly these accounts.
            queryParam.getAccountAssgrp().clear();
            accountIdStrNumMap.keySet().forEach(accountId -> {
                queryParam.setAccountAssgrp(accountId, null);
            });
            // If no account is valid, no query runs and the data stays null. The period still
            // advances and becomes the current period.
            if (CollectionUtils.isNotEmpty(queryParam.getAccountAssgrp())) {
                allRowsData = GlServiceHelper.getBalance(queryParam);

            } else {
                log.info(getGlIntegration().getNumber() + "--account empty--period:" + periodId.getNumber());
            }

            glCusContext.setCurrPeriodIndex(currPeriodIndex + 1);
            // currentPeriod is read by replaceVal2Number and getNumberByDefaultMap while this
            // batch of rows is converted.
            glCusContext.setCurrentPeriod(periodId);
        }

        cusContext.setSourceRowData(allRowsData);

        return currPeriodIndex == toReadPeriods.size();
    }

    private void buildQParam(Map<String, List<Long>> glFilterParamMap) {

        // 本次数据集成最终实际要查询的要素
        List<Long> glOrgIds = glFilterParamMap.get(GlBizFieldType.ORG.getNumber());

        // 本次数据集成基础信息（包含基础筛选条件等）
        GLDataIntegration glIntegration = getGlIntegration();

        // 获取本次集成模版上设置的组织及子组织信息
        Set<String> orgNumbers = glIntegration.getCalculateOrgMembers().stream().map(
                SimpleObject::getNumber).collect(Collectors.toSet());
        // Returns the child org numbers for each template org, which widen the query beyond the
        // template orgs themselves.
        Map<String, List<String>> allChildMap = EASDataIntegrationUtil.queryGlAllChildNumber(orgNumbers,
                Collections.emptySet(), GlBizFieldType.ORG,
                glIntegration.getCalculateModel(), glIntegration.getCalculateView());

        // 将组织的id和number数据进行转化为number和id
        Map<String, Long> glNumberIdMap = new HashMap<>(glOrgIdNumMap.size());
        glOrgIdNumMap.forEach((id, number) -> glNumberIdMap.put(number, id));

        // 解析组织及子组织，然后与集成筛选的实际要查询的实际数据要素进行交集，以此作为最终的实际查询要素
        Set<Long> toQOrgIds = new HashSet<>(16);
        // 存放筛选条件要查询的组织
        Set<Long> filterOrgIds = new HashSet<>(16);
        // Three cases. A null filter keeps every template org and child with a known id. An empty
        // filter keeps none, so orgIds ends empty and readData stops. Otherwise the two are
        // intersected. Example: template org A (id 1) with children B (2) and C (3); filter [1, 3]
        // gives {1, 3}, a null filter gives {1, 2, 3}, and [] gives {}. Numbers missing from
        // glOrgIdNumMap are dropped, and the set removes duplicates.
        boolean emptyOrgFilter = glOrgIds != null && glOrgIds.isEmpty();
        if (glOrgIds != null) {
            filterOrgIds.addAll(glOrgIds);
        }
        orgNumbers.forEach(orgNumber -> {
            Long orgId = glNumberIdMap.get(orgNumber);
            if (orgId != null && !emptyOrgFilter && (filterOrgIds.isEmpty() || filterOrgIds.contains(orgId))) {
                toQOrgIds.add(orgId);
            }
        });
        allChildMap.values().forEach(childNumbers -> {
            if (childNumbers != null) {
                childNumbers.forEach(orgNumber -> {
                    Long orgId = glNumberIdMap.get(orgNumber);
                    if (orgId != null && !emptyOrgFilter && (filterOrgIds.isEmpty() || filterOrgIds.contains(orgId))) {
                        toQOrgIds.add(orgId);
                    }
                });
            }
        });

        //组织查询条件
        BalanceQueryParam param = new BalanceQueryParam();
        long[] orgIds = new long[toQOrgIds.size()];
        int index = 0;
        for (Long toQOrgId : toQOrgIds) {
            orgIds[index++] = toQOrgId;
        }
        param.setSubstractPL(!glIntegration.isIncludeCEPL());
        param.setOrgIds(orgIds);
        // A currency id string of "-1" leaves the currency unset on the query.
        if (!"-1".equals(glIntegration.getCurrencyIdStr())) {
            param.setCurrencyId(IDUtils.toLong(glIntegration.getCurrencyIdStr()));
        }
        param.setAccountTableId(glIntegration.getAccountTable());
        param.setBookTypeId(glIntegration.getAccountBookType());
        // 至少查询组织、科目和辅助项
        param.addSelector("org");
        param.addSelector("account");
        param.addSelector("assgrp");

        DataIntegrationGetDataType getDataType = glIntegration.getGetDataType();

        // A parse exception is rethrown wrapped in a RuntimeException. A null parse result raises
        // a KDBizException that quotes the formula.
        try {
            glDataExp = ExpressionParseHelper.parse(getDataType.getFormula());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (glDataExp == null) {
            throw new KDBizException(ResManager.loadResFormat("取值方式公式解析错误：%1",
                    "GlDataIntegrationHandler_1", "epm-eb-business", getDataType.getFormula()));
        }
        // 遍历公式中的变量，加入查询字段
        Deque<Iexpression> deque = new LinkedList<>();
        deque.add(glDataExp);
        while (!deque.isEmpty()) {
            Iexpression iexpression = deque.pollFirst();
            if (iexpression instanceof VariateExpression) {
                String fieldKey = ((VariateExpression) iexpression).getIndexName();
                if (!"att".equals(fieldKey)) {
                    param.addSelector(fieldKey);
                }

            } else if (iexpression != null) {
                deque.add(iexpression.getLeftExpr());
                deque.add(iexpression.getRightExpr());
            }
        }

        setQueryParam(param);

    }

    private void getVAccount(GlPeriod period, Long accountTable, Map<String, Integer> accountType,
                             Map<Long, String> accountIdNumMap) {
        RequestContext.get().getOrgId();
        // Validity is tested on the period end date: an account is kept when startdate <= end date
        // <= enddate.
        Date endDate = period.getEndDate();
        QFilter qAcctTableId = new QFilter("accounttable", "=", accountTable);
        QFilter qDate = new QFilter("startdate", "<=", endDate)
                .and(new QFilter("enddate", ">=", endDate));
        // 限定要读取的科目编号
        QFilter qNumber = new QFilter("number", "in", toReadAccountOrgMap.values());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "bd_accountview",
                "id,number,createorg.number as orgnumber,dc", new QFilter[]{qAcctTableId, qDate, qNumber}, null)) {
            for (Row row : dataSet) {
                String acctNumber = row.getString("number");
                String acctOrgNumberStr = acctNumber + "," + row.getString("orgnumber");
                Long id = row.getLong("id");
                // 在本次取数准备范围内
                if (toReadAccountOrgMap.containsKey(acctOrgNumberStr)) {
                    // accountType holds the dc value per combined key, and selToKdCell passes it
                    // into the formula context. accountIdNumMap maps the account id to the
                    // combined key for replaceVal2Number.
                    accountType.put(acctOrgNumberStr, row.getInteger("dc"));
                    accountIdNumMap.put(id, acctOrgNumberStr);
                }
            }
        }


    }

    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        List<Map<String, Object>> sourceRowData = cusContext.getSourceRowData();
        // Null or empty source data, as on the final readData call, does nothing and leaves
        // targetRowData unchanged.
        if (sourceRowData != null && sourceRowData.size() > 0) {
            // 收集辅助项组id
            List<Long> groupIds = new LinkedList<>();
            // Only Long assgrp values are collected; rows with any other value are not looked up.
            sourceRowData.forEach(row -> {
                Object assgrpVal = row.get("assgrp");
                if (assgrpVal instanceof Long) {
                    groupIds.add((Long) assgrpVal);
                }
            });

            //批量查询，辅助项映射
            Map<Long, Map<String, String>> glDimMemberInfo = new HashMap<>(16);
            Collection<DataGatherGLTypeRange> dataGatherGLTypeRanges =
                    DataGatherGLAssInfoService.getInstance().queryAssInfos(0, groupIds);
            if (dataGatherGLTypeRanges != null) {
                dataGatherGLTypeRanges.forEach(row -> {
                    Collection<DataGatherGLMember> subMembers = row.getSubMembers();
                    if (subMembers != null && subMembers.size() > 0) {
                        // Keyed by the range's type id, which replaceVal2Number looks up with the
                        // row's assgrp id. The inner map goes from range number to the number of
                        // its first sub-member. Ranges without sub-members are skipped.
                        glDimMemberInfo.computeIfAbsent(row.getTypeId(), key -> new HashMap<>())
                                .put(row.getNumber(), subMembers.iterator().next().getNumber());
                    }
                });
            }

            GlIntegrationCusContext glCusContext = getGlCusContext(cusContext);
            // org、account等赋值为number
            replaceVal2Number(sourceRowData, glCusContext, glOrgIdNumMap, glDimMemberInfo);
            // Conversion to cells runs only after ids are replaced, because the mapping works on
            // numbers.
            cusContext.setTargetRowData(coverToEbData(globalContext, cusContext));
        }
    }

    /**
     * @Description 将金蝶的id转化为编号
     */
    public void replaceVal2Number(List<Map<String, Object>> allRowData, GlIntegrationCusContext glCusContext,
                                  Map<Long, String> glOrgIdNumMap, Map<Long, Map<String, String>> glDimMemberInfo) {
        // Rows are changed in place. getCurrentPeriod() must already be set, which readData does
        // for every period it reads.
        if (allRowData != null && allRowData.size() > 0) {
            String periodNumber = glCusContext.getCurrentPeriod().getNumber();
            Map<Long, String> accountIdStrNumMap = glCusContext.getAccountIdStrNumMap();
            for (Map<String, Object> rowData : allRowData) {
                Long account = IDUtils.toLong(rowData.get("account"));
                Long org = IDUtils.toLong(rowData.get("org"));
                Long assgrp = IDUtils.toLong(rowData.get("assgrp"));
                // 分录期间设置为主表期间值
                rowData.put("period", periodNumber);
                if (IDUtils.isNotNull(account)) {
                    // The account becomes its combined "number,orgnumber" key. An id missing from
                    // the map becomes null.
                    rowData.put("account", accountIdStrNumMap.get(account));
                }
                if (IDUtils.isNotNull(org)) {
                    rowData.put("org", glOrgIdNumMap.get(org));
                }
                if (IDUtils.isNotNull(assgrp)) {
                    // 按照核算项目信息覆盖原有的辅助项值
                    Map<String, String> memberInfo = glDimMemberInfo.get(assgrp);
                    if (memberInfo != null) {
                        rowData.put("assgrp", memberInfo);
                    }
                }
            }
        }

    }

    @Override
    void selToKdCell(List<IKDCell> kdCells, String[] dimMemberNums, Object row, int metricIndex, Dimension metricDim,
                     IntegrationCusContext cusContext) {
        if (row != null) {
            Map<String, Object> rowData = (Map<String, Object>) row;
            // 获取科目借贷方向信息
            GlIntegrationCusContext glCusContext = getGlCusContext(cusContext);

            GlDataExpContext glDataExpContext = new GlDataExpContext();
            glDataExpContext.setRowData(rowData);
            glDataExpContext.setCurrentAccountInfo(glCusContext.getAccountType());
            // The shared expression receives a new context for each row, holding the row values
            // and the account dc map. calculate must follow directly so it sees this row.
            glDataExp.setContext(glDataExpContext);

            BigDecimal calculate = glDataExp.calculate();

            // The single calculated value is written to the metric at metricIndex, together with
            // the row's dimension member numbers.
            DataIntegrationDataService.getInstance().metricSingleMapper(kdCells, calculate, dimMemberNums,
                    metricIndex, metricDim);
        }
    }

    @Override
    Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
        // Through fieldKeyMap, fieldStr may be either a field-type number or a field key. The
        // method returns null, not a pair, when the row has no value for it.
        String fieldVal = EASDataIntegrationUtil.getGlValOnRow((Map<String, Object>) row, fieldStr, fieldKeyMap);
        if (fieldVal != null) {
            return new Pair<>(fieldStr, fieldVal);
        }
        return null;
    }

    @Override
    protected String getNumberByDefaultMap(Object rowData, IntegrationCusContext param, String sourceVal,
                                           String sourceField) {
        String result = null;
        String glFieldKey = fieldKeyMap.get(sourceField);
        // Only period fields get a default: the current period's EB period string. Every other
        // field yields null.
        if ("period".equals(glFieldKey)) {
            result = getGlCusContext(param).getCurrentPeriod().getEbPeriodStr();
        }
        return result;
    }

    @Override
    protected Map<String, DataIntegrationDimMap> getDimMaps(Object rowData, IntegrationCusContext cusContext) {
        // 遍历所有映射组，若匹配到则直接返回当前组的映射信息，若未匹配到，则返回null
        GLDataIntegration glIntegration = getGlIntegration();
        List<IntegrationDimMapGroup> dimMapGroups = glIntegration.getDimMapGroups();
        ConditionExecContext context = new ConditionExecContext();
        context.setRowData((Map<String, Object>) rowData);
        context.setFieldKeyMap(fieldKeyMap);
        context.setGlOrgIdNumMap(glOrgIdNumMap);
        context.setGlCusContext(getGlCusContext(cusContext));
        // Groups are checked in order, and the first whose executor is null or evaluates true
        // wins, so group order decides overlapping conditions. null is returned when no group
        // matches.
        for (int seq = 0; seq < conditionExecutors.size(); seq++) {
            ConditionExecutor executor = conditionExecutors.get(seq);
            if (executor == null || executor.getBoolean(context)) {
                return dimMapGroups.get(seq).getMemberMapsMap();
            }
        }
        return null;
    }

    private GlIntegrationCusContext getGlCusContext(IntegrationCusContext cusContext) {
        // The casts assume the context and integration were created by init for a GL integration.
        return (GlIntegrationCusContext) cusContext;
    }

    private GLDataIntegration getGlIntegration() {
        return (GLDataIntegration) getDataIntegration();
    }

    public BalanceQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(BalanceQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    protected void addDetailLog(String logInfo, Object rowData, Object targetData, IntegrationCusContext cusContext) {
        super.addDetailLog(logInfo, rowData, targetData, cusContext);
    }

    @Override
    public void selDataToLog(String logKey, Map<String, Object> logData) {
        super.selDataToLog(logKey, logData);
        // Adds the handler's query state, account-org keys, org map, formula and conditions to the
        // log data.
        logData.put("queryParam", queryParam);
        logData.put("toReadAccountOrgMap", toReadAccountOrgMap);
        logData.put("glOrgIdNumMap", glOrgIdNumMap);
        logData.put("glDataExp", glDataExp == null ? null : glDataExp.toString());
        logData.put("condition", conditionExecutors == null ? null : conditionExecutors.toString());
    }

    @Override
    protected boolean canMapValByNumber(String sourceField, String sourceVal, MemberMapPPO memberMapPPO) {
        // Every other source field follows the base-class rule.
        if ("account-preset".equals(sourceField)) { // 科目不走映射
            return false;
        }
        return super.canMapValByNumber(sourceField, sourceVal, memberMapPPO);
    }
}
