/*
 * Turns budget-side member selections into filter values for source systems, driven by the
 * integration's dimension mappings, and runs a data-copy scheme with those filters.
 * parserFilterByDimMap is the shared core: it walks each mapping and hands MembMapParam results to
 * a callback. getCusFilterParamMap, getGlFilterParamMap and getBcmFilterParamMap each collect
 * those results into their own map. The GL variant turns numbers into ids and handles adjustment
 * periods ending in "T"; the BCM variant loads member rows through loadBcmMemberObj. syncData
 * rewrites the scheme's parameter and filter entries, runs the scheme synchronously and restores
 * the backed-up entries in a finally block.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BcmDataQParam;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.GLDataIntegration;
import kd.epm.eb.business.dataintegration.entity.GlBizFieldType;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.MembMapParam;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dataintegration.DataIntegrationGetDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state besides the logger; the single instance is reached through getInstance.
 */
public class DataIntegrationInService {
    private static final Log log =LogFactory.getLog(DataIntegrationInService.class);
    /**
     * Holder idiom: the JVM initializes InnerClass once, on the first getInstance call, so the
     * instance is created lazily and only once.
     */
    private static class InnerClass{
         private static  DataIntegrationInService instance=new DataIntegrationInService();
    }
    public static DataIntegrationInService getInstance() {
        return InnerClass.instance;
    }
    /**
     * Private so that only the holder class can create the instance.
     */
    private DataIntegrationInService(){

    }

    /**
     * 执行
     */
    public void syncData(DataIntegration integration, Map<String, List<Member>> paramMap) {
        // The integration row supplies easdb_id, easdatacenter, triggerid, tablename and the
        // scheme reference used below.
        DynamicObject diDy = integration.getObject();
        //根据映射关系构建过滤条件
        Map<Long, MemberMapPPO> memberMapPPOMap = EASDataIntegrationUtil.loadRefMemberMap(integration);
        // Maps each source field to its source member numbers; an empty list means the dimension
        // was selected with no members.
        Map<String, List<String>> filterParamMap =  getCusFilterParamMap(integration, paramMap, memberMapPPOMap);
        /*
         校验数据中心配置是否发生变化
         */
        Long easdbid = diDy.getLong("easdb_id");
        // When a database id is set, the data center stored on the integration must still equal
        // the current one, otherwise the run stops before anything is changed.
        if (IDUtils.isNotNull(easdbid)) {
            String dataCenter = EASUpgradeUtils.getDataCenter(easdbid);
            if (!StringUtils.equals(dataCenter, diDy.getString("easdatacenter"))) {
                throw new KDBizException(ResManager.loadKDString("数据中心配置发生变化，请检查集成云连接配置。",
                        "DataIntegrationInService_3", "epm-eb-business"));
            }

            //转换过滤参数
            EASDataIntegrationUtil.convertFilterParamMap(filterParamMap, easdbid);
        }
        long triggerid = diDy.getLong("triggerid.id");
        // The trigger is loaded by id; a null result means it no longer exists.
        DynamicObject tr = BusinessDataServiceHelper.loadSingle(triggerid, "isc_data_copy_trigger");
        if (tr==null){
            throw new KDBizException(ResManager.loadKDString("集成云启动方案已删除。",
                    "DataIntegrationInService_1", "epm-eb-business"));
        }
        String tableName = diDy.getString("tablename");
        // The temporary table is emptied before the run so that rows from an earlier run do not
        // mix with the new ones.
        DB.execute(DBRoute.of("epm"),"truncate table "+tableName);
        log.info("清空临时表:"+tableName);
        //修改启动方案
        long dataCopyId = tr.getLong("data_copy.id");
        DynamicObject dataCopy = BusinessDataServiceHelper
                .loadSingle(dataCopyId, "isc_data_copy");
        // A second, separate load of the same scheme serves as the backup; clearing the entries of
        // dataCopy below leaves these backup collections untouched.
        DynamicObject dataCopyBak = BusinessDataServiceHelper
                .loadSingle(tr.getLong("data_copy.id"), "isc_data_copy");
        MainEntityType mainEntity = (MainEntityType) dataCopy.getDataEntityType();
        DynamicObjectCollection params = dataCopy.getDynamicObjectCollection("param_entries");
        DynamicObjectCollection filters = dataCopy.getDynamicObjectCollection("filter_entries");
        //备份
        DynamicObjectCollection paramsBak = dataCopyBak.getDynamicObjectCollection("param_entries");
        DynamicObjectCollection filtersBak = dataCopyBak.getDynamicObjectCollection("filter_entries");
        // The old entries are cleared and saved first, through both the save helper and the save
        // operation, so the stored scheme has no stale parameters before the new ones are added.
        params.clear();
        filters.clear();
        SaveServiceHelper.save(new DynamicObject[]{dataCopy});
        OperationServiceHelper.executeOperate("save","isc_data_copy",new DynamicObject[]{dataCopy}
                , OperateOption.create());
        // Maps each variable name to the runtime value handed to syncExecute.
        HashMap<String, Object> filterMap = Maps.newHashMapWithExpectedSize(20);
        EntityType paramType = mainEntity.getAllEntities().get("param_entries");
        EntityType filterType = mainEntity.getAllEntities().get("filter_entries");
        for (Map.Entry<String, List<String>> entry : filterParamMap.entrySet()) {
            // A field whose list holds an empty string gets no parameter and no filter, so the
            // scheme does not filter on it. An empty list still creates a filter, with the value
            // "[]".
            if(entry.getValue().contains("")){
                continue;
            }
            // Each field gets a string parameter "var_<field>" and an "in" filter on that column
            // that reads the parameter.
            String varName = "var_" + entry.getKey();
            DynamicObject param = new DynamicObject(paramType);
            param.set("params_name", varName);
            param.set("params_data_type", "string");
            params.add(param);
            DynamicObject filter = new DynamicObject(filterType);
            filter.set("filter_column", entry.getKey());
            filter.set("filter_compare", "in");
            filter.set("filter_value_var", varName);
            filters.add(filter);
            // Values are quoted and joined into an array string, e.g. ["A","B"] becomes
            // "[\"A\",\"B\"]" under var_org for field org.
            String valStr = entry.getValue().stream().map(value -> "\"" + value + "\"")
                    .collect(java.util.stream.Collectors.joining(","));
            filterMap.put(varName, "[" + valStr + "]");
        }
        // Persists the new parameter and filter entries so that syncExecute runs against them.
        SaveServiceHelper.save(new DynamicObject[]{dataCopy});
        // Reloaded after the save, so the restore in the finally block works on the stored state
        // and not on the in-memory copy: it clears the stored parameter and filter entries and
        // replaces them with the backed-up ones.
        dataCopy = BusinessDataServiceHelper.loadSingle(
                tr.getLong("data_copy.id"),
                "isc_data_copy"
        );
        //执行采集方案采集
        log.info("syncExecute_filterMap:"+ JSON.toJSONString(filterMap));
        String trNumber = tr.getString("number");
        Map<String,Object> resMap;
        // Runs the scheme by trigger number with the filter values. The finally block restores the
        // backed-up entries whether the call returns or throws.
        try{
            //修改后同步执行
            resMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                    "isc","iscb","ISCDataCopyService"
                    ,"syncExecute",new Object[]{trNumber, filterMap});
            log.info("执行启动方案返回结果："+JSON.toJSONString(resMap));
        }catch (Exception e){
            throw e;
        }finally {
            //还原参数及过滤条件
            DynamicObjectCollection param_entries = dataCopy
                    .getDynamicObjectCollection("param_entries");
            // Restoring means clearing the stored entries and adding one new row per backup row,
            // copying every property of the backup row's type.
            param_entries.clear();
            for (DynamicObject doj : paramsBak) {
                DataEntityPropertyCollection properties = doj
                        .getDataEntityType().getProperties();
                DynamicObject dynamicObject = param_entries.addNew();
                for (IDataEntityProperty prop : properties) {
                    dynamicObject.set(prop, doj.get(prop));
                }
            }
            DynamicObjectCollection filter_entries = dataCopy
                    .getDynamicObjectCollection("filter_entries");
            filter_entries.clear();
            for (DynamicObject doj : filtersBak) {
                DataEntityPropertyCollection properties = doj
                        .getDataEntityType().getProperties();
                DynamicObject dynamicObject = filter_entries.addNew();
                for (IDataEntityProperty prop : properties) {
                    dynamicObject.set(prop, doj.get(prop));
                }
            }
            // Without this save, the scheme would keep this run's filters for later runs.
            SaveServiceHelper.save(new DynamicObject[]{dataCopy});
        }
        // Only an explicit true under "success" counts as success; a missing key or a false value
        // falls through to the error path.
        Boolean success = MapUtils.getBoolean(resMap, "success");
        if (success != null && success) {
            return;
        }
        String errorMsg = MapUtils.getString(resMap, "msg");
        if (errorMsg!=null){
            // The message is cut at its first "http", e.g. "connect failed http..." becomes
            // "connect failed ".
            int _index = errorMsg.indexOf("http");
            if (_index >= 0) {
                errorMsg = errorMsg.substring(0, _index);
            }
        }
        log.error("执行采集方案失败:"+errorMsg);
        // errorMsg can still be null here when the result has no "msg" entry.
        throw new KDBizException(ResManager.loadResFormat("执行采集方案失败:%1",
                "DataIntegrationInService_0", "epm-eb-business", errorMsg));
    }

    /**
     * 解析维度映射数据
     * @param ebMemberFilter 前端输入的条件
     * @param dimMapList 维度映射实体数据集合
     * @param checkSpecialPeriod 是否判断特殊期间
     * @param membMapConsumer 维度映射解析结果
     */
    public void parserFilterByDimMap(Map<String, List<Member>> ebMemberFilter
            , List<DataIntegrationDimMap> dimMapList
            , Map<Long, MemberMapPPO> memberMapPPOMap, boolean checkSpecialPeriod
            , Consumer<MembMapParam> membMapConsumer){
        // Mappings are keyed by target dimension, and mappings without a target are ignored. A
        // target listed twice makes Collectors.toMap throw IllegalStateException.
        Map<String,DataIntegrationDimMap> dimMapMap = dimMapList.stream()
                .filter(map -> StringUtils.isNotEmpty(map.getDimtarget()))
                .collect(Collectors.toMap(DataIntegrationDimMap::getDimtarget, item -> item));
        dimMapMap.forEach((dimNumber,dimMap) ->{
            //该目标维度没有参数
            List<Member> memberList = ebMemberFilter.get(dimNumber);
            // The dimension was not selected. Only a fixed source value is passed on, and only
            // when both the fixed value and the source field are set.
            if(memberList == null){
                //目标维度值为空，并且存在固定映射的值，使用固定映射给目标维度赋值
                String fixSourceVal = dimMap.getSourceFixVal();
                String sourceField = dimMap.getDimsource();
                if(StringUtils.isNotEmpty(fixSourceVal)
                        && StringUtils.isNotEmpty(sourceField)){
                    membMapConsumer.accept(new MembMapParam(sourceField,fixSourceVal,null,null));
                }
                return;
            }
            String sourceField = dimMap.getDimsource();
            // Mappings without a source field, or with several comma-separated source fields,
            // produce nothing.
            if(StringUtils.isEmpty(sourceField)
                    || sourceField.contains(",")){
                return;
            }
            //空的集合
            if(memberList.isEmpty()){
                // A selected dimension with no members produces an empty-filter marker, so each
                // caller can record an empty set for that source field.
                membMapConsumer.accept(new MembMapParam(sourceField,true));
                return;
            }
            //源维度固定取值
            String fixSourceVal = dimMap.getSourceFixVal();
            //如果没有固定映射值目标维度值=源维度值，则根据维度成员映射表映射关系取值,否则使用映射固定值
            if(StringUtils.isEmpty(fixSourceVal)){
                // Uses the member mapping table only when the mapping has no fixed source value.
                MemberMapPPO memberMapPPO = memberMapPPOMap.get(dimMap.getDimmembmapid());
                if(memberMapPPO !=null){
                    String refField = memberMapPPO.getRefField();
                    // When the table checks source fields, only the entries for this source field
                    // are used. The keys are source values, and p1 of each pair is the target
                    // number.
                    Map<String,Pair<String,String>> memberMap = memberMapPPO.isCheckSourceField() ? memberMapPPO.getMemberMapBySField(sourceField) : memberMapPPO.getMemberMap();
                    // If the mapping table yields no entries, the selected members of this
                    // dimension produce nothing.
                    if(!memberMap.isEmpty()){
                        Map<String,List<String>> memberSourceMap = new HashMap<>(memberMap.size());
                        memberMap.forEach( (sourceVal,targetVal) -> {
                            // Inverts the map to target number → source values, e.g. S1→T1 and
                            // S2→T1 give T1→[S1,S2], so one target member can expand to several
                            // source values.
                            memberSourceMap.computeIfAbsent(targetVal.p1,key -> new LinkedList<>()).add(sourceVal);
                        });
                        for (Member member : memberList){
                            // A member with no mapped source value is passed through under its own
                            // number.
                            List<String> sourcesVal = memberSourceMap.get(member.getNumber());
                            if(sourcesVal != null){
                                sourcesVal.forEach( sourceVal -> {
                                    String refVal = null;
                                    if(refField != null){
                                        // With a reference field, each source value packs a
                                        // reference value after the separator. The separator is
                                        // split as a regular expression; the first part becomes
                                        // the source value and the second part, if any, the
                                        // reference value.
                                        String[] vals = sourceVal.split("。.&.。");
                                        sourceVal = vals[0];
                                        if(vals.length > 1){
                                            refVal = vals[1];
                                        }
                                    }
                                    membMapConsumer.accept(new MembMapParam(sourceField,sourceVal,refField,refVal));
                                });
                            }else{
                                membMapConsumer.accept(new MembMapParam(sourceField,member.getNumber(),null,null));
                            }
                        }
                    }
                } else if (checkSpecialPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
                    //预算期间拆分为年份和期间
                    for (Member member : memberList) {
                        // A budget period is split into a year and a period pair; members that
                        // give no pair are skipped. The pair is passed on with the special-period
                        // flag set.
                        Pair<String,String> period2YP = DimensionServiceHelper.parserPeriod2YP(member.getNumber());
                        if(period2YP != null){
                            membMapConsumer.accept(new MembMapParam(sourceField,period2YP.p1,sourceField,period2YP.p2, true));
                        }
                    }
                } else {
                    // No mapping table and no period split applies, so member numbers are passed
                    // on unchanged.
                    for (Member member : memberList) {
                        membMapConsumer.accept(new MembMapParam(sourceField,member.getNumber(),null,null));
                    }
                }
            }else{
                // A fixed source value is emitted once, and only if the selected members include
                // the fixed target number; with no fixed target number nothing is emitted.
                String fixTargetVal =  dimMap.getDimmembnum();
                if(fixTargetVal != null){
                    //前端参数中必须包含固定值
                    for (Member member : memberList){
                        if(member.getNumber().equals(fixTargetVal)){
                            membMapConsumer.accept(new MembMapParam(sourceField,fixSourceVal,null,null));
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取总账引入数据过滤条件
     * @param dataIntegration 数据集成
     * @param ebMemberFilter 前端组织及期间等过滤条件
     * @param memberMapPPOMap 维度映射关系
     */
    public Map<String, List<Long>> getGlFilterParamMap(GLDataIntegration dataIntegration,
                                                       Map<String, List<Member>> ebMemberFilter,
                                                       Map<Long, MemberMapPPO> memberMapPPOMap,
                                                       Map<String,String> accountOrgMap){
        List<IntegrationDimMapGroup> dimMapList = dataIntegration.getDimMapGroups();
        // result_number collects source numbers per field and result_id the resolved ids.
        // specialPeriodNums keeps the year+period numbers that came from budget periods.
        Map<String,Set<String>> result_number = new HashMap<>(16);
        Map<String,List<Long>> result_id = new HashMap<>(16);
        Set<String> specialPeriodNums = new HashSet<>(16);
        DataIntegrationGetDataType getDataType = dataIntegration.getGetDataType();
        dimMapList.forEach(group -> {
            // Each mapping group is parsed with the budget-period split turned on, and all groups
            // add into the same maps.
            parserFilterByDimMap(ebMemberFilter,group.getMemberMaps(),memberMapPPOMap,true,param -> {
                if(param.isEmptyFilter()){
                    // An empty filter replaces any numbers already collected for the field. The
                    // empty set then leads to an empty id list for that field further down.
                    result_number.put(param.getSourceField(),new HashSet<>(16));
                } else if(param.isSpecialPeriod()){
                    //前端选择的预算期间包含特殊期间
                    String yearNum = param.getSourceVal();
                    String periodNum = param.getRefVal();
                    // The year and period parts are concatenated, e.g. year "Y1" and period "03"
                    // give "Y103", which is matched against ledger period numbers.
                    String glPeriodNum = yearNum+periodNum;
                    specialPeriodNums.add(glPeriodNum);
                    result_number.computeIfAbsent(param.getSourceField(),key -> new HashSet<>(16)).add(glPeriodNum);
                } else {
                    result_number.computeIfAbsent(param.getSourceField(),key -> new HashSet<>(16))
                            .add(param.getSourceVal());
                }
            });
        });
        if(result_number.size() > 0) {
            //需要打印参数过滤日志的参数唯一标识
            Set<String> getGlFilterParamMap = LogSignHelper.getLogSignByGropNum("getGlFilterParamMap");
            result_number.forEach((key, nums) -> {
                if(getGlFilterParamMap.contains(key)){
                    CommonServiceHelper.handleLog(log,"GlParamSNumb-"+key, SerializationUtils.toJsonString(nums));
                }
                if(nums.size() > 0){
                    GlBizFieldType fieldType = GlBizFieldType.getTypeByNumber(key);
                    Object glObj = null;
                    Long costView = null;
                    // Organization lookups use the calculation model and view. Periods use the
                    // period type. Accounts only fill accountOrgMap and return before any id
                    // lookup. Other field types are left out of the result.
                    if(fieldType == GlBizFieldType.ORG){
                        glObj = dataIntegration.getCalculateModel();
                        costView = dataIntegration.getCalculateView();
                    } else if(fieldType == GlBizFieldType.ACCOUNT){
                        int splitIndex = 0;
                        for (String number : nums){
                            //记录编码中最后一个逗号之前的部分
                            if(number != null){
                                // For an account number such as "A1,ORG1", the key is the full
                                // number and the value is the part before the last comma, "A1".
                                // Numbers with no comma, or a comma in first position, are
                                // skipped.
                                splitIndex = number.lastIndexOf(",");
                                if(splitIndex > 0){
                                    accountOrgMap.put(number,number.substring(0,splitIndex));
                                }
                            }
                        }
                        return;
                    }  else if(fieldType == GlBizFieldType.PERIOD){
                        glObj = dataIntegration.getCalculatePeriodType();
                    } else {
                        //其他字段不处理
                        return;
                    }
                    //查询目标数据
                    Map<Long,String> idNumberMap = EASDataIntegrationUtil.queryGlDataIdNumberMap(fieldType,glObj,costView,true);
                    boolean isPeriod = fieldType == GlBizFieldType.PERIOD;
                    // Adjustment-period handling applies only to the period field, and only when a
                    // budget period was split into year and period.
                    boolean checkTPeriod = specialPeriodNums.size() > 0 && isPeriod;
                    Set<String> removeNumbers = new HashSet<>(16);
                    Map<String,Integer> maxAdjustPeriod = new HashMap<>(16);
                    idNumberMap.forEach((id,idNumber) -> {
                        if(nums.contains(idNumber)){
                            result_id.computeIfAbsent(key,k -> new LinkedList<>()).add(id);
                        } else if( checkTPeriod && idNumber.endsWith("T")
                                && !getDataType.onlyCurrentPeriod() ){
                            //会计期间包含特殊期间
                            String yearNumber = null;
                            //去掉T的编码
                            idNumber = idNumber.substring(0,idNumber.length()-1);
                            //期间号大于12，处理属期下期间调整数据
                            int periodNumb = 0;
                            // Trace: "Y114T" loses the T to give "Y114". Its last two characters,
                            // "14", are above 12, so the year is "Y1" and the number used for
                            // matching becomes "Y112". These last two characters must be digits,
                            // or parseInt throws.
                            if(idNumber.length() > 2){
                                String periodNumStr = idNumber.substring(idNumber.length()-2);
                                periodNumb = Integer.parseInt(periodNumStr);
                                if(periodNumb > 12){
                                    //提取年份
                                    yearNumber = idNumber.substring(0,idNumber.length()-2);
                                    //使用12的编码查询
                                    idNumber = yearNumber + "12";
                                }
                            }
                            // The "T" period's id is kept when its base number was requested. In
                            // adjust-only mode, the base period's plain number goes into
                            // removeNumbers. For periods above 12, only the highest one per year
                            // is kept, e.g. after Y113T and then Y114T, "Y113T" is marked for
                            // removal.
                            if(specialPeriodNums.contains(idNumber)){
                                if(getDataType.onlyAdjustPeriod()) {
                                    if(periodNumb > 12){
                                        //使用相同年份最大的期间调整数据
                                        Integer preMaxNumber = maxAdjustPeriod.get(idNumber);
                                        if(preMaxNumber == null){
                                            maxAdjustPeriod.put(idNumber,periodNumb);
                                        } else {
                                            if(preMaxNumber >= periodNumb){
                                                return;
                                            } else {
                                                //期间小的设置为移除
                                                maxAdjustPeriod.put(idNumber,periodNumb);
                                                removeNumbers.add(yearNumber+preMaxNumber+"T");
                                            }
                                        }
                                    }
                                    //只获取调整期间的数据,如果不是调整期间的数据，设置为移除
                                    removeNumbers.add(idNumber);
                                }
                                //特殊期间
                                result_id.computeIfAbsent(key,k -> new LinkedList<>()).add(id);
                            }
                        }
                    });
                    // Removal matches each kept id's number from idNumberMap against the marked
                    // numbers.
                    if(removeNumbers.size() > 0){
                        //移除不需要的数据
                        result_id.get(key).removeIf(id -> removeNumbers.contains(idNumberMap.get(id)));
                    }
                    // A field with no matching ids still gets an empty list, so callers can tell
                    // it was filtered.
                    if(!result_id.containsKey(key)){
                        result_id.put(key,new LinkedList<>());
                    }
                    if(getGlFilterParamMap.contains(key)){
                        CommonServiceHelper.handleLog(log,"GlParamAllData-"+key, SerializationUtils.toJsonString(idNumberMap));
                        CommonServiceHelper.handleLog(log,"GlFilterParam-"+key, SerializationUtils.toJsonString(result_id.get(key)));
                    }
                } else {
                    //需要清空数据
                    result_id.put(key,new LinkedList<>());
                }
            });
        }
        return result_id;
    }

    /**
     *  获取云平台过滤参数条件
     */
    public Map<String, List<BcmDataQParam.MemberRange>> getBcmFilterParamMap(Map<String, List<Member>> ebMemberFilter
            , BcmDataIntegration bcmDataIntegration
            , Map<Long, MemberMapPPO> memberMapPPOMap){
        // Only the first dimension-mapping group is used for BCM.
        List<DataIntegrationDimMap> dimMapList = bcmDataIntegration.getFirstDimMap();
        Map<String, List<BcmDataQParam.MemberRange>> result = new HashMap<>(ebMemberFilter.size());
        //<云平台维度编码< 云平台成员编码 >>
        Map<String,Set<String>> allMemberNums = new HashMap<>();
        parserFilterByDimMap(ebMemberFilter,dimMapList,memberMapPPOMap,true,param -> {
            String bcmDimNumber = param.getSourceField();
            String bcmMember = param.getSourceVal();
            if(param.isEmptyFilter()){
                allMemberNums.put(bcmDimNumber,new HashSet<>(16));
            } else if(param.isSpecialPeriod()){
                // A budget period splits into two members, e.g. year "Y1" and period "03" give
                // "FYY1" in Year and "M_M03" in Period.
                allMemberNums.computeIfAbsent(SysDimensionEnum.Period.getNumber(),key -> new HashSet<>())
                        .add("M_M"+param.getRefVal());
                allMemberNums.computeIfAbsent(SysDimensionEnum.Year.getNumber(),key -> new HashSet<>())
                        .add("FY"+bcmMember);
            } else {
                allMemberNums.computeIfAbsent(bcmDimNumber,key -> new HashSet<>(16)).add(bcmMember);
                // A reference value is added as a member only when the reference field is the
                // Period dimension.
                if(param.getRefField() != null && param.getRefVal() != null
                        && (SysDimensionEnum.Period.getNumber().equals(param.getRefField()))){
                    allMemberNums.computeIfAbsent(param.getRefField(),key -> new HashSet<>(16)).add(param.getRefVal());
                }
            }
        });
        // Mappings with no budget target but a fixed source value always add that fixed member to
        // their BCM dimension.
        dimMapList.forEach(map ->{
            String bcmDim = map.getDimsource(); //云平台维度编码
            String bcmFixMember = map.getSourceFixVal(); //固定映射值
            String ebDim = map.getDimtarget();//预算维度
            if(StringUtils.isEmpty(ebDim) && StringUtils.isNotEmpty(bcmFixMember)){
                allMemberNums.computeIfAbsent(bcmDim,key -> new HashSet<>()).add(bcmFixMember);
            }
        });
        /*
        增加云平台方案组织范围内过滤
         */
        Set<String> orgNumbers =  allMemberNums.get(SysDimensionEnum.Entity.getNumber());
        // The integration's source organization range limits the entities: selected entities
        // outside the range are dropped, and with no entity selection the whole range is used.
        Set<String> filterOrgNumbers = bcmDataIntegration.getSrcRangeMembers().stream()
                .map(SimpleObject::getNumber).collect(Collectors.toSet());
        if(orgNumbers != null){
            orgNumbers.removeIf(org -> !filterOrgNumbers.contains(org));
        }else{
            allMemberNums.put(SysDimensionEnum.Entity.getNumber(),new HashSet<>(filterOrgNumbers));
        }
        //需要打印参数过滤日志的参数唯一标识
        Set<String> bcmFilterParamMap = LogSignHelper.getLogSignByGropNum("getBcmFilterParamMap");
        allMemberNums.forEach( (dimNum,memberNums) -> {
            if(bcmFilterParamMap.contains(dimNum)){
                CommonServiceHelper.handleLog(log,"BcmParamAllData-"+dimNum, SerializationUtils.toJsonString(memberNums));
            }
            List<BcmDataQParam.MemberRange> members = new ArrayList<>(memberNums.size());
            // Each number found in the dimension becomes its own one-member range. Numbers not
            // found produce no range, so a dimension can end up with an empty list.
            loadBcmMemberObj(bcmDataIntegration,dimNum,memberNums)
                    .forEach(obj -> {
                        members.add(new BcmDataQParam.MemberRange(dimNum,null
                                ,Collections.singletonList(obj.getString("number"))));
                    });
            result.put(dimNum,members);
        });
        return result;
    }

    /**
     * 查询云平台维度成员
     * @param integration 数据集成
     * @param dimNumber 维度
     * @param numbers 成员编码
     */
    public DynamicObjectCollection loadBcmMemberObj(BcmDataIntegration integration
            , String dimNumber,Set<String> numbers){
        // The dimension is looked up by source model and number to find its member form and id.
        QFilter modelQ = new QFilter("model","=",integration.getSrcModelId());
        QFilter numberQ = new QFilter("number","=",dimNumber);
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension","memberform,id",new QFilter[]{modelQ,numberQ});
        if(dimObj != null){
            String formKey = dimObj.getString("memberform");
            Long dimId = dimObj.getLong("id");
            QFilter dimIdQ = new QFilter("dimension","=",dimId);
            // Entity members are also limited to the integration's source organization view.
            if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                dimIdQ.and("cslscheme","=",integration.getSrcOrgViewId());
            }
            //要查询的成员范围
            QFilter numbersQ = null;
            // When numbers is null, no number condition is built.
            if(numbers != null){
                numbersQ = new QFilter("number","in",numbers);
            }
            return QueryServiceHelper.query(formKey,"number",new QFilter[]{modelQ,dimIdQ,numbersQ});
        }
        // An unknown dimension yields an empty collection rather than null.
        return new DynamicObjectCollection();
    }

    /**
     * 用于集成云数据集成解析参数
     * 源字段<源成员编码集合>
     */
    private Map<String, List<String>> getCusFilterParamMap(DataIntegration dataIntegration
            , Map<String, List<Member>> ebMemberFilter
            , Map<Long, MemberMapPPO> memberMapPPOMap){
        // The budget-period split is off here. An empty filter becomes an empty list, which
        // syncData still writes as an "in" filter with "[]", and values are kept in a list, so
        // repeats are not removed.
        Map<String, List<String>> filterParamMap = Maps.newHashMapWithExpectedSize(20);
        parserFilterByDimMap(ebMemberFilter,dataIntegration.getFirstDimMap()
                ,memberMapPPOMap,false,param -> {
                    if(param.isEmptyFilter()){
                        filterParamMap.put(param.getSourceField(),new ArrayList<>(16));
                    } else {
                        filterParamMap.computeIfAbsent(param.getSourceField(), key -> new ArrayList<>(16))
                                .add(param.getSourceVal());
                    }
        });
        return filterParamMap;
    }

}
