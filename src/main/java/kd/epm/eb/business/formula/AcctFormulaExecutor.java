/*
 * Resolves batches of account-formula references to budget cube values. executeBud parses each
 * formula, fills dimension members the formula omits from context defaults, and groups formula ids
 * by dataset and by their comma-joined member string. For each dataset it also collects the
 * distinct members of every dimension. queryData then runs one OLAP query per dataset over those
 * member sets and matches each returned row's member string to the grouped formula ids. It
 * converts date-typed metric values and flags rows the user cannot read. Formulas that fail
 * parsing or member resolution get error results and are never queried, while resolved formulas
 * whose combination returns no row get no entry at all.
 */
package kd.epm.eb.business.formula;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.formula.FormulaParam;
import kd.epm.eb.common.formula.FormulaResult;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.DimViewMember;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

public class AcctFormulaExecutor {

    private static final Log log = LogFactory.getLog(AcctFormulaExecutor.class);

    /**
     * Only the "VBud" type, compared ignoring case, is handled. Any other type yields an empty map
     * rather than error results.
     */
    public static Map<String, FormulaResult> executeBatch(Map<String, List<String>> formulaConfigs, FormulaParam formulaParam){

        if ("VBud".equalsIgnoreCase(formulaParam.getType())) {
           return executeBud(formulaConfigs,formulaParam);
        }

        return new HashMap<>(16);
    }

    /**
     * Results are keyed by formula id. The caller's formulaConfigs map is emptied before
     * returning, so it must not be reused afterwards.
     */
    public static Map<String, FormulaResult> executeBud(Map<String, List<String>> formulaConfigs, FormulaParam formulaParam){
        Map<String,FormulaResult> result = new HashMap<>(formulaConfigs.size());
        // Maps each dataset to dimension number and then to the distinct member numbers; the query
        // takes the cross product of these sets.
        Map<Long,Map<String,Set<String>>> dimMembersOnDataSet = new HashMap<>(16);

        Map<Long,IModelCacheHelper> modelCacheHelperMap = new HashMap<>(16);
        Map<Long,Long> datasetMapModelId = new HashMap<>(16);
        Map<Long,List<Dimension>> dimLists = new HashMap<>(16);
        // Caches, per model, whether the context organization exists, so the member lookup runs
        // once per model.
        Map<Long, Boolean> orgCheckStatus = new HashMap<>(16);

        // Maps each dataset to a joined member string and the formula ids that share it.
        Map<Long, Map<String, List<String>>> formulaInfoOnDataset = new HashMap<>(16);

        LogHelper logHelper = new LogHelper("execAcctFormula", log);
        logHelper.addInfoLog(String.format("formulaSize:%s,commonParam:%s",formulaConfigs.size(), SerializationUtils.toJsonString(formulaParam)));

        formulaLoop:
        for(Map.Entry<String, List<String>> entry : formulaConfigs.entrySet()){
            String formulaId = entry.getKey();
            // A parse failure has already stored an error result under formulaId, so the formula
            // is simply skipped.
            BudFormulaConfig formulaConfig = parse2Config(formulaId, entry.getValue(), formulaParam.getType(), result);
            if(formulaConfig==null){
                continue;
            }

            Long datasetId = formulaConfig.getDataset().getId();
            Long modelId = formulaConfig.getModel().getId();

            IModelCacheHelper modelCacheHelper = modelCacheHelperMap.computeIfAbsent(modelId, ModelCacheContext::getOrCreate);
            Map<String, Long> defaultViews = modelCacheHelper.getViewsByDataSet(datasetId);

            datasetMapModelId.put(datasetId, modelId);

            // The order of this dimension list fixes the order of members in the joined string.
            // queryData can match rows only if the OLAP reader returns its member columns in this
            // same order.
            List<Dimension> dimList = dimLists.computeIfAbsent(datasetId, dId->modelCacheHelper.getDimensionList(dId));
            // Members filled in below are written back into the config's own map.
            Map<String, DimViewMember> dimMembers = formulaConfig.getDimMembers();
            Map<String,String> dimMemberNums = new HashMap<>(dimList.size());
            StringBuilder membNumsB = new StringBuilder();
            for(Dimension dim : dimList){
                DimViewMember membInfo = dimMembers.get(dim.getNumber());

                String dimNum = dim.getNumber();

                // 成员为空，取默认值
                if(membInfo == null){
                    // 公式中没有主体维，检查上下文主体，并且上下文models主体存在则自动填入
                    if(SysDimensionEnum.Entity.getNumber().equals(dimNum)
                            && checkMemberExist(orgCheckStatus,modelCacheHelper, defaultViews, dimNum,formulaParam.getOrgNum())){
                        membInfo = new DimViewMember(0L,null,formulaParam.getOrgNum());

                        // 公式中包含时间预算期维，参数没有设置值，取参数期间维值
                    }else if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)){
                        // Year and period members are resolved in four cases. Each part missing
                        // from the formula comes from the parameters, and when both are missing
                        // the parameter period number is used whole. With year Y and period P
                        // present in the formula, the result is "Y.P".
                        BasedataPojo periodMember = dimMembers.get(SysDimensionEnum.Period.getNumber());
                        BasedataPojo yearMember = dimMembers.get(SysDimensionEnum.Year.getNumber());

                        String bgPeriodNumber = null;

                        // 从公式和参数里面都获取不到，尝试通过期间维组装
                        if(periodMember == null && yearMember == null){
                            bgPeriodNumber = formulaParam.getPeriodNum();
                        }else if(periodMember !=null && yearMember==null ){
                            bgPeriodNumber = formulaParam.getYearStr()+"."+ periodMember.getNumber();
                        }else if(periodMember ==null ){
                            bgPeriodNumber = yearMember.getNumber()+"."+ formulaParam.getPeriodStr();
                        }else{
                            bgPeriodNumber = yearMember.getNumber()+"."+ periodMember.getNumber();
                        }

                        // 找到了就使用进行查询
                        if(dim.getMemberByNoView(bgPeriodNumber)!=null){
                            membInfo = new DimViewMember(0L, null,bgPeriodNumber);
                        }

                        // 非预置维且成员未填写，取无成员
                    }else if(!dim.isPreset()){
                        membInfo = new DimViewMember(0L,null,dim.getNoneNumber());
                    }

                    // 重新设置
                   if(membInfo!=null){
                       dimMembers.put(dimNum,membInfo);
                   }
                }

                // 还是找不到成员，则现在找不到数据，自定义异常
                if(membInfo == null || "@".equals(membInfo.getNumber())) {
                    result.put(formulaId, FormulaResult.newErrorResult(ResManager.loadResFormat("维度%1的成员不存在", "AcctFormulaExecutor_1", "epm-eb-business", dimNum)));
                    continue formulaLoop;
                }

                // The trailing comma is kept on purpose, because queryData builds its row keys the
                // same way and the two strings must be equal.
                membNumsB.append(membInfo.getNumber()).append(',');
                dimMemberNums.put(dimNum, membInfo.getNumber());
            }

            // Merging members across formulas can make the query return combinations no formula
            // asked for. Those rows find no key and are ignored.
            Map<String, Set<String>> allDimMembNums = dimMembersOnDataSet.computeIfAbsent(datasetId, key->new HashMap<>(16));
            dimMemberNums.forEach((dimNum,  memb)->{
                allDimMembNums.computeIfAbsent(dimNum, key->new HashSet<>(16))
                        .add(memb);
            });

            Map<String, List<String>> memberNumStrs = formulaInfoOnDataset.computeIfAbsent(datasetId, key->new HashMap<>(16));
            // Formulas with identical combinations share one list, so a single query row answers
            // all of them.
            List<String> keys = memberNumStrs.computeIfAbsent(membNumsB.toString(), key->new LinkedList<>());
            keys.add(formulaId);
        }
        formulaConfigs.clear();

        // These dumps are written only when their log switches are enabled.
        if(LogSignHelper.needLog("AcctFormulaExecutor","dimMembersOnDataSet")){
            CommonServiceHelper.handleLog(log,"AcctFormulaExecutor-dimMembers", SerializationUtils.toJsonString(dimMembersOnDataSet));
        }
        if(LogSignHelper.needLog("AcctFormulaExecutor","formulaInfoOnDataset")){
            CommonServiceHelper.handleLog(log,"AcctFormulaExecutor-formulaInfo", SerializationUtils.toJsonString(formulaInfoOnDataset));
        }
        logHelper.addInfoLog("parseConfigEnd");

        queryData(result, dimMembersOnDataSet, formulaInfoOnDataset, datasetMapModelId, dimLists);

        logHelper.addInfoLog("queryDataEnd,resultSize:"+result.size());
        return result;
    }

    /**
     * 公式解析
     */
    private static BudFormulaConfig parse2Config(String formulaId, List<String> formulaParams, String type, Map<String, FormulaResult> resultMap) {
        BudFormulaConfig formulaConfig = null;

        try{
            formulaConfig = (BudFormulaConfig) AcctFormulaParser.parser(type, formulaParams);
        }catch (Exception e){
            FormulaResult errorResult;

            // 异常信息为直接显示的自定义异常则直接返回
            if(e instanceof KDBizException){
                errorResult = FormulaResult.newErrorResult(e.getMessage());
            }else{
                log.error(String.format("AcctFormulaParserError:%s", SerializationUtils.toJsonString(formulaParams)),e);
                errorResult = FormulaResult.newErrorResult(ResManager.loadKDString("公式解析出错", "AcctFormulaExecutor_2", "epm-eb-business"));
            }
            resultMap.put(formulaId,errorResult);
        }

        return formulaConfig;
    }

    /**
     * 数据查询并赋值
     */
    private static void queryData(Map<String, FormulaResult> formulaResultMap,
                                  Map<Long,Map<String,Set<String>>> allDimMembNums, Map<Long, Map<String, List<String>>> formulaInfoOnDataset,
                                  Map<Long, Long> datasetModelMap,
                                  Map<Long, List<Dimension>> dimLists){

        Long userId = UserUtils.getUserId();

            // 按照数据集+成员组合拆分
            allDimMembNums.forEach((datasetId, dimMembNums) -> {
                Map<String, List<String>> formulaInfo = formulaInfoOnDataset.get(datasetId);
                if(formulaInfo==null){
                    return;
                }
                Long modelId = datasetModelMap.get(datasetId);
                List<Dimension> dimensionList = dimLists.get(datasetId);

                // 预算数据需要判定成员权限
                DimMemberPermChecker permChecker = CommonUtils.checkVBudDataPerm(modelId,false)?
                        DimMembPermHelper.getPermChecker(modelId, datasetId, userId, DimMembPermType.READ) : null;

                // Starts at 1 because column 0 of each row is the value and member columns follow
                // in dimension order. If Metric is the third dimension, its column index is 3. If
                // there is no Metric dimension, the index runs past the list but is never read.
                int metricDimIndex = 1;
                Dimension metricDim = null;

                //取实际项目维的idx位置同时，数值类别
                for(Dimension dim : dimensionList){
                    if(dim.getNumber().equals(SysDimensionEnum.Metric.getNumber())){
                        metricDim = dim;
                        break;
                    }
                    metricDimIndex++;
                }
                //不支持科目维度的情况做兼容性处理
                Map<String, String> metricTypeMap = metricDim == null ? new HashMap<>(16)
                        : metricDim.getAllMembers().stream().filter(member -> member.getDatatype() != null)
                        .collect(Collectors.toMap(BaseCache::getNumber, Member::getDatatype));

                // Checks are skipped entirely when the user has permission on all members.
                boolean checkVBudDataPerm = permChecker != null && !permChecker.hasAllPerm();

                BgmdOlapReader olapReader = OlapManager.getInstance().queryReader(new QueryRequest(datasetModelMap.get(datasetId),datasetId,dimMembNums),null);
                try{

                    StringBuilder membNums = new StringBuilder();
                    // This map is reused across rows. Each row overwrites every dimension key, so
                    // no stale entries survive from the previous row.
                    Map<String, MemberItem> memberGroup = new HashMap<>(dimensionList.size());

                    while (olapReader.hasNext()){
                        membNums.setLength(0);
                        Object[] next = olapReader.next();
                        Object val = next[0];

                        for(int i=1;i<next.length;i++){
                            membNums.append(next[i]).append(',');

                            if(checkVBudDataPerm){
                                // Column i belongs to dimension i-1, since column 0 holds the
                                // value.
                                Dimension dimension = dimensionList.get(i-1);
                                MemberItem item = new MemberItem(true,0L,(String) next[i]);
                                item.setNumberFirst(true);
                                memberGroup.put(dimension.getNumber(),item);
                            }
                        }

                        String numberStr = membNums.toString();
                        // remove hands out each combination once, so a repeated row for the same
                        // combination is ignored.
                        List<String> formulaIds = formulaInfo.remove(numberStr);
                        if(formulaIds != null){
                            // Without a Metric dimension the type lookup gets null, and the value
                            // is left unconverted.
                            String metricNumber = metricDim == null ? null : (String) next[metricDimIndex];
                            String memberType = metricTypeMap.get(metricNumber);
                            if (MetricDataTypeEnum.isDate(memberType)) {
                                //日期类型数据转换
                                val = ConvertUtils.from((String) val);
                            }
                            // One result object is shared by every formula with this combination,
                            // so changing it for one formula changes it for all of them.
                            FormulaResult result = new FormulaResult(val);

                            // 检查权限
                            if(checkVBudDataPerm){
                                //无数据权限则标注
                                if(!permChecker.check(memberGroup)){
                                    // The value is still kept, but the result is marked with a
                                    // no-permission error carrying the member string.
                                    result.setNoPermError(numberStr);
                                }
                            }
                            formulaIds.forEach(key->formulaResultMap.put(key,result));
                        }
                    }

                }finally {
                    // The reader is closed even if reading or matching throws.
                    if(olapReader != null){
                        olapReader.close();
                    }
                }
            });
    }


    /**
     * 主体成员存在性检查
     */
    private static boolean checkMemberExist(Map<Long, Boolean> checkStatus, IModelCacheHelper modelCacheHelper, Map<String, Long> defaultViews, String dimNum, String memberNum) {
        // The answer is cached by model id alone. It holds because executeBud always passes the
        // same context organization and the entity dimension.
        Long modelId = modelCacheHelper.getModelobj().getId();
        return checkStatus.computeIfAbsent(modelId, mId->{
            Member member = modelCacheHelper.getMember(dimNum, defaultViews.get(dimNum), memberNum);
            return member != null;
        });
    }

}
