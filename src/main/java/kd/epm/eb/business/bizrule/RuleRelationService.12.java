package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.TemplateTaskService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    private static final Log log = LogFactory.getLog(RuleRelationService.class);

    /**
     * 转换 map 为FormulaMembPojo
     *
     * @param stringObjectMap Map<String, Object>
     * @return FormulaMemberPojo
     */
    private FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCache, Map<String, Object> stringObjectMap) {
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
        accountMemberPojo.setMainDimMemberId(Convert.toLong(stringObjectMap.get("fmemberid")));
        accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));

        List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
        String fdimenstionjsonfixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
        // Text not already in JSON array form is treated as the backtick format and converted
        // first, so parseArray can read it.
        if(!fdimenstionjsonfixString.startsWith("[{")){
            fdimenstionjsonfixString = changeStr(fdimenstionjsonfixString);
        }
        List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(fdimenstionjsonfixString,FormulaMemberDto.class);
        if(CollectionUtils.isNotEmpty(formulaMemberDtoList)){
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                DimMemberPojo dimMemberPojo = getDimMemberPojo(modelCache, formulaMemberDto);
                refDimMembers.add(dimMemberPojo);
            }
        }
        accountMemberPojo.setRefDimMembers(refDimMembers);
        return accountMemberPojo;
    }

    /**
     * 元数据中的公式维度变量变化后,自动更新映射表数据
     */
    private void upMembTable(long modelId) {
        List<Map<String, Object>> bizrulesetRowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"), "select fid,fmaindimensionid from t_eb_bizruleset where FMODEL = ?", ObjUtils.getObjectArray(modelId));
        if (CollectionUtils.isEmpty(bizrulesetRowMapList)) {
            return;
        }
        List<Object[]> valuse = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, Dimension> bizruleIdDimensionMap = new HashMap<>(16);
        for (Map<String, Object> bizrulesetRowMap : bizrulesetRowMapList) {
            Long bizruleIdLong = ObjUtils.getLong(bizrulesetRowMap.get("fid"));
            Long fmaindimensionidLong = ObjUtils.getLong(bizrulesetRowMap.get("fmaindimensionid"));
            Dimension dimension = null;
            // A null or zero main dimension id maps the rule to null, and its rows are skipped
            // later.
            if (fmaindimensionidLong != null && fmaindimensionidLong != 0L) {
                dimension = modelCache.getDimension(fmaindimensionidLong);
            }
            bizruleIdDimensionMap.put(bizruleIdLong, dimension);
        }
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"), "select fpkid,fruleid,faccountid,fdimenstionjsonfix from t_eb_bizruleformulaacc where FRULEID in (select fid from t_eb_bizruleset where FMODEL = ?)", ObjUtils.getObjectArray(modelId));
        for (Map<String, Object> map : rowMapList) {
            // Index order 0, 1, 2 matches the placeholders fmemberid, fdimenstionjsonfix and fpkid
            // in the update below.
            Object[] oneRowVal = new Object[3];
            oneRowVal[2] = ObjUtils.getLong(map.get("fpkid"));
            // 先设置旧的值,如果包括公式维度变量,就需要让他变更为新值
            oneRowVal[0] = ObjUtils.getLong(map.get("faccountid"));
            String dimensionjsonfix = ObjUtils.getString(map.get("fdimenstionjsonfix"));
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimensionjsonfix)) {
                if(!dimensionjsonfix.startsWith("[{")){
                    dimensionjsonfix = changeStr(dimensionjsonfix);
                }

                Long fruleidLong = ObjUtils.getLong(map.get("fruleid"));
                Dimension dimension = bizruleIdDimensionMap.get(fruleidLong);
                // Rows whose rule has no main dimension are skipped entirely, so neither fmemberid
                // nor the stored text is rewritten for them.
                if (dimension == null) {
                    continue;
                }

                // A trailing backtick is trimmed so that the text parses as a JSON array.
                if(dimensionjsonfix.endsWith("`")){
                    dimensionjsonfix = dimensionjsonfix.substring(0,dimensionjsonfix.length()-1);
                }
                DimMemberPojo[] dimMemberPojoArray = JsonUtils.readValue(dimensionjsonfix, DimMemberPojo[].class);
                // Takes the first non-null member whose dimension number equals the rule's main
                // dimension number.
                Optional<DimMemberPojo> dimMemberPojoOptional = Arrays.stream(dimMemberPojoArray).filter(dimMemberPojo -> dimMemberPojo != null && dimension.getNumber().equals(dimMemberPojo.getDimNumber())).findFirst();
                // 存在规则主维度的成员时,以该成员id作为映射成员
                if (dimMemberPojoOptional.isPresent()) {
                    Long dimMemberPojoIdLong = dimMemberPojoOptional.get().getId();
                    // A null or zero member id keeps the previous faccountid as the mapped member.
                    if (dimMemberPojoIdLong != null && dimMemberPojoIdLong != 0L) {
                        oneRowVal[0] = dimMemberPojoIdLong;
                    }
                }
            }
            // The converted JSON is written back, so rows stored in the backtick format are saved
            // as JSON. A row with empty text is still updated, using its old account id.
            oneRowVal[1] = dimensionjsonfix;
            valuse.add(oneRowVal);
        }
        if (valuse.size() > 0) {
            String sql = "update t_eb_bizruleformulaacc set fmemberid = ?,fdimenstionjsonfix = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
        }
    }

    public String changeStr(String s) {
        String[] split = s.split("`");
        List<DimMemberPojo> memberPojos = new ArrayList<>(16);
        // Declared outside the loop, so a segment with only six values keeps the seventh value of
        // an earlier segment.
        String dataSetNum = null;
        for (String s1 : split) {
            // Each backtick-separated segment drops its first and last character, and all spaces
            // are removed. "[1, A, A!B, N, Account, AC]" becomes the values 1, A, A!B, N, Account,
            // AC. At least six values are required, and the first one must parse as a Long.
            String substring = s1.substring(1, s1.length() - 1).replace(" ","");
            String[] values = substring.split(",");
            Long id = Long.valueOf(values[0]);
            String number = values[1];
            String longNumber = values[2];
            String name = values[3];
            String dimNum = values[4];
            String shortDimNum = values[5];
            if (values.length > 6) {
                dataSetNum = values[6];
            }
            DimMemberPojo memberPojo = new DimMemberPojo(id, number, longNumber, name, dimNum, shortDimNum, dataSetNum);
            memberPojos.add(memberPojo);
        }
        return SerializationUtils.toJsonString(memberPojos);
    }

    /**
     * 获取数据集id 与模型id 映射关系
     */
    private Map<Long, Long> getDataSetAndBizModel(long modelId){
        Map<Long, Long> allDataSetId = new HashMap<Long, Long>();
        try (DataSet dataSet = DB.queryDataSet("getDataSetAndBizModel", BgFormConstant.DBROUTE, "select fid,fbizmodelid from t_eb_dataset where fmodel=?", new Object[]{modelId})) {
            for (Row row : dataSet) {
                Long bizModelId = row.getLong("fbizmodelid");
                Long dataSetId = row.getLong("fid");
                allDataSetId.put(dataSetId,bizModelId);
            }
        }
        return allDataSetId;
    }

    /**
     * 获取科目维度ID 与模型id 映射关系
     */
    private Map<Long, Long> getAccountDimIdAndModel(long modelId){
        Map<Long, Long> allAccountDimId = new HashMap<Long, Long>();
        try (DataSet dataSet = DB.queryDataSet("getAccountDimInfo", BgFormConstant.DBROUTE, "select fmodelid,fid from t_eb_dimension where fmodelid =? and fnumber = 'Account'", new Object[]{modelId})) {
            for (Row row : dataSet) {
                // The map is keyed by model id, so if several Account dimensions are returned, the
                // last row read wins.
                modelId = row.getLong("fmodelid");
                Long dimId = row.getLong("fid");
                allAccountDimId.put(modelId,dimId);
            }
        }
        return allAccountDimId;
    }

    /**
     * 获取规则影响的模板
     *
     * @param ruleDto 规则
     * @return Set<Long> 受规则影响的模板id集合
     */
    public Set<Long> getRuleMatchedTemplateTaskDtoList(RuleDto ruleDto) {
        // 业务模型下的数据集id
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(ruleDto.getBizCtrlRangeId());
        // 获取规则作用的模板集合
        List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);
        // Templates are processed in pages of three. Each page reads its model id from its first
        // template.
        List<List<DynamicObject>> pageList = Lists.partition(templateList, 3);
        // Only non-null, non-zero template ids are collected, and the set removes repeats across
        // pages.
        Set<Long> templateIdSet = Sets.newHashSetWithExpectedSize(templateList.size());
        List<RuleDto> ruleDtoList = Lists.newArrayList(ruleDto);
        for (List<DynamicObject> sub : pageList) {
            // 获取模板下的执行级任务列表,此处的模板是直接绑定的模板
            List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(sub, ruleDto.getBizCtrlRangeId(),
                    true);

            // 获取模板上绑定的规则
            long modelId = 0L;
            if (CollectionUtils.isNotEmpty(sub)) {
                modelId = sub.get(0).getLong("model.id");
            }
            List<TemplateTaskDto> dtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);
            templateIdSet.addAll(dtos.stream()
                    .map(TemplateTaskDto::getTemplateId)
                    .filter(templateId -> ObjUtils.notNullOrZero(templateId))
                    .collect(Collectors.toSet()));
        }
        return templateIdSet;
    }

    /**
     * 删除规则的前后依赖关系
     *
     * @param bizModelId     模型id
     * @param delIds         删除的规则id
     */
    public void disableRules(Long bizModelId, Set<Long> delIds) {
        // Returning on an empty set also stops the IN list below from being built as "()".
        if (CollectionUtils.isEmpty(delIds)) {
            return;
        }
        // 同模型下的规则
        String fields = "id,number,successors,offsetsuccessors";
        // Only rules of the given business model whose ruletype is not "1" are checked for
        // dangling successors.
        QFilter qFilter = new QFilter("ruletype", "!=", "1");
        qFilter.and("bizctrlrange", "=", bizModelId);
        DynamicObjectCollection ruleDtos = QueryServiceHelper.query("eb_bizruleset", fields, qFilter.toArray());

        List<RuleDto> updateRules = Lists.newArrayList();
        try (TXHandle tx = TX.required()) {
            DynamicObject currRule = null;
            try {
                // 依赖受影响的规则
                for (DynamicObject rule : ruleDtos) {
                    currRule = rule;
                    String successors = rule.getString("successors");
                    successors = successors == null ? "" : successors;
                    String offsetsuccessors = rule.getString("offsetsuccessors");
                    offsetsuccessors = offsetsuccessors == null ? "" : offsetsuccessors;

                    //没有后置规则时跳过
                    if (StringUtils.isBlank(successors)) {
                        continue;
                    }
                    //存在的后置历史规则（已删除）
                    String[] suSplit = StringUtils.split(successors, ",");
                    // A non-numeric entry in successors makes parseLong throw. The catch below
                    // logs the current rule's number, marks the transaction for rollback and
                    // rethrows, so no successor rows are updated.
                    Set<Long> successorSet = Arrays.stream(suSplit).map(Long::parseLong).collect(Collectors.toSet());
                    Set<Long> suInterSet = successorSet.stream().filter(delIds::contains).collect(Collectors.toSet());

                    //存在的偏置历史规则（已删除）
                    String[] offsuSplit = StringUtils.split(offsetsuccessors, ",");
                    Set<Long> offsuccessorSet = Arrays.stream(offsuSplit).map(Long::parseLong).collect(Collectors.toSet());
                    Set<Long> offsuInterSet = offsuccessorSet.stream().filter(delIds::contains).collect(Collectors.toSet());
                    //没有存在的无效规则
                    if (suInterSet.isEmpty() && offsuInterSet.isEmpty()) {
                        continue;
                    }
                    //实际需要保留的配置
                    Set<Long> suSaveSet = successorSet.stream().filter(e -> !suInterSet.contains(e)).collect(Collectors.toSet());
                    Set<Long> offsuSaveSet = offsuccessorSet.stream().filter(e -> !offsuInterSet.contains(e)).collect(Collectors.toSet());
                    //执行数据
                    RuleDto updateRule = Builder.of(RuleDto::new).with(RuleDto::setId, rule.getLong("id")).build();
                    // The kept ids come from a HashSet, so the rewritten list may be in a
                    // different order and duplicates collapse. If every id was deleted, the column
                    // becomes an empty string.
                    updateRule.setSuccessors(suSaveSet.stream().map(e -> e + "").collect(Collectors.joining(",")));
                    updateRule.setOffSuccessors(offsuSaveSet.stream().map(e -> e + "").collect(Collectors.joining(",")));
                    updateRules.add(updateRule);
                }
                if (!updateRules.isEmpty()) {
                    String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
                    List<Object[]> adjObjs = new ArrayList<>(10);
                    for (RuleDto rulesetAdj : updateRules) {
                        adjObjs.add(new Object[]{rulesetAdj.getSuccessors(), rulesetAdj.getOffSuccessors(), rulesetAdj.getId()});
                    }
                    DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
                }
            } catch (Throwable e) {
                if (currRule != null) {
                    log.error("disableRules error:" + currRule.getString("number"), e);
                }
                tx.markRollback();
                throw e;
            }
        }
        // 删除叶子模型影响的规则
        String inSql = delIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        // These deletes run after the try block has finished. An exception in the successor update
        // throws before either delete runs.
        String delSql = "delete from t_eb_leafbizruletempdis where fbizrule in " + inSql;
        DB.execute(BgBaseConstant.epm, delSql);
        // 应用其他子模型的施加规则
        String delApplySql = "delete from t_eb_applytemplaterule where fbizrule in " + inSql;
        DB.execute(BgBaseConstant.epm, delApplySql);

        // 刷新规则缓存
        RuleCacheService.getInstance().clearCache(bizModelId);
    }

    /**
     * 模板和任务绑定时，规则保存中，控制并发
     */
    private void setBindRuleToTemplateCache(String cacheKey) {
        // The entry expires after five minutes even if remove is never called.
        Cache.get().set(cacheKey, cacheKey, 5, TimeUnit.MINUTES);
    }

    private void removeBindRuleToTemplateCache(String cacheKey) {
        Cache.get().remove(cacheKey);
    }
}
