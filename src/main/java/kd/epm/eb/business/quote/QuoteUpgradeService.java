/*
 * Migrates member references from the legacy t_eb_member_quote table into new MemberQuoteDao
 * records, which are saved through the MemberQuoteService business service. updateMemberQuote
 * selects models with report type '7' and skips any whose id already appears in t_eb_memberquote.
 * For each remaining model it walks the dimensions, reads the old rows for each dimension and
 * translates each row into a MemberQuoteDao. Old resource codes are mapped to
 * MemberQuoteResourceEnum. Resource numbers are turned into ids through resourceMap, an instance
 * cache filled once per resource type and shared by every model handled through the same service
 * object.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class QuoteUpgradeService {

    private QuoteUpgradeService() {
        // NOP
    }

    /**
     * Returns a new instance on each call, so the resourceMap cache lasts only as long as the
     * caller keeps this object.
     */
    public static QuoteUpgradeService get() {
        return new QuoteUpgradeService();
    }

    /**
     * Progress and skip reasons for each model are written to logStats.
     */
    public void updateMemberQuote(@NotNull final LogStats logStats) {
        // 模型id， 模型编码， 模型类型
        final List<Map<String, Object>> models;
        try (final DataSet modelDs = DB.queryDataSet("queryModel", BgBaseConstant.epm,
                "select fid, fshownumber, freporttype from t_eb_model where freportType = '7'")) {
            if (modelDs != null) {
                models = CommonServiceHelper.transDataSet(modelDs);
            } else {
                models = null;
            }
        }
        // 存在引用的模型id
        final Set<Long> existModelIds = new LinkedHashSet<>(500);
        // A model with any row in the new quote table counts as upgraded, so a rerun skips it
        // instead of saving its references a second time.
        try (final DataSet quoteDs = DB.queryDataSet("queryQuote", BgBaseConstant.epm,
                "select distinct fmodelid from t_eb_memberquote")) {
            if (quoteDs != null) {
                for (final Row row : quoteDs) {
                    existModelIds.add(row.getLong("fmodelid"));
                }
            }
        }

        // Both queries have already run by this point; if no model qualifies, nothing is migrated
        // and only the no-models note is logged.
        if (models == null || models.isEmpty()) {
            logStats.addInfo("no-models");
            return;
        }
        logStats.addInfo("model.size = " + models.size());
        for (final Map<String, Object> model : models) {
            if (!existModelIds.contains(model.get("fid"))) {
                updateMemberQuoteByModel(model, logStats);
            } else {
                logStats.addInfo("model is upgrade." + model.get("fshownumber"));
            }
        }
    }

    private void updateMemberQuoteByModel(Map<String, Object> model, final LogStats logStats) {
        if (model == null || model.isEmpty()) {
            logStats.addInfo("model data is null.");
            return;
        }
        final Long modelId = IDUtils.toLong(model.get("fid"));
        final String modelNumber = (String) model.get("fshownumber");

        // The cache helper resolves dimensions and members by number for this model and is handed
        // to each dimension step.
        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        final List<Map<String, Object>> dimensionMap;
        try (final DataSet ds = DB.queryDataSet("queryDimension", BgBaseConstant.epm,
                "select fid, fnumber from t_eb_dimension where fmodelid = ?", new Object[] { modelId })) {
            if (ds != null) {
                dimensionMap = CommonServiceHelper.transDataSet(ds);
            } else {
                dimensionMap = null;
            }
        }
        // A model without dimensions is logged and skipped.
        if (dimensionMap == null || dimensionMap.isEmpty()) {
            logStats.addInfo("model dimension is null. modelNumber = " + modelNumber);
            return;
        }
        for (Map<String, Object> dimension : dimensionMap) {
            updateMemberQuoteByDimension(modelCacheHelper, dimension);
        }

    }

    /**
     * Reads the old rows for one dimension, turns each into a new record with resolved ids, and
     * saves them in batches.
     */
    private void updateMemberQuoteByDimension(IModelCacheHelper modelCacheHelper,
            Map<String, Object> dimension) {
        if (dimension == null || dimension.isEmpty()) {
            return;
        }
        final Dimension memberDimension = modelCacheHelper
                .getDimension((String) dimension.get("fnumber"));
        // Dimensions the model cache does not know are skipped without logging.
        if (memberDimension == null) {
            return;
        }
        // Dimensions whose member model starts with bcm are left out of the migration.
        if (memberDimension.getMemberModel() != null
                && memberDimension.getMemberModel().startsWith("bcm")) {
            return;
        }

        final Long modelId = modelCacheHelper.getModelobj().getId();
        final SqlBuilder sql = new SqlBuilder();
        // Old rows are keyed by model number and dimension number, while the new records use ids,
        // which the loop below resolves.
        sql.append(
                "select fmembernumber, fquotenumber, fresource from t_eb_member_quote where fmodelnumber = ? and fdimensionnumber = ?",
                new Object[] { modelCacheHelper.getModelobj().getNumber(),
                        memberDimension.getNumber() });
        final List<MemberQuoteDao> quotes = new LinkedList<>();

        // 是否专业版
        final boolean hasBgmd = ApplicationTypeEnum
                .isBGMD(modelCacheHelper.getModelobj().getReportType());
        // 是否新标准版
        final boolean hasNewBg = ApplicationTypeEnum.BG.getIndex()
                .equals(modelCacheHelper.getModelobj().getReportType());
        // 只有科目维度需要数据集
        final boolean hasAccount = SysDimensionEnum.Account.getNumber()
                .equals(memberDimension.getNumber());

        try (final DataSet ds = DB.queryDataSet("queryMemberQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (final Row row : ds) {
                    // The member is looked up by its number; rows whose member is missing, or is
                    // the dimension's root member (same number as the dimension), produce nothing.
                    final Member member = memberDimension.getStructOfMember(row.getString("fmembernumber"));
                    if (member == null || memberDimension.getNumber().equals(member.getNumber())) {
                        continue;
                    }
                    // Legacy codes with no new counterpart give null, and the row is dropped.
                    final MemberQuoteResourceEnum resource = getNewResource(row.getString("fresource"));
                    if (resource == null) {
                        continue;
                    }
                    // The first row of a resource type loads its number-to-id map for all models,
                    // and later rows and models reuse it; a model with no resources of that type
                    // has no entry, so its rows are skipped.
                    final Map<Long, Map<String, Long>> resourceIdMap = resourceMap.computeIfAbsent(resource.getType(), f -> queryResourceIds(resource));
                    final Map<String, Long> resourceIds = resourceIdMap.get(modelId);
                    if (resourceIds == null) {
                        continue;
                    }
                    Long resourceId = resourceIds.get(row.getString("fquotenumber"));

                    // Business rules may be stored under a number prefixed with Account:, so a
                    // quote number R01 that is not found directly is retried as Account:R01.
                    if (resourceId == null && resource == MemberQuoteResourceEnum.BizRule) {
                        // Account:资源编码
                        resourceId = resourceIds.get("Account:" + row.getString("fquotenumber"));
                    }
                    if (resourceId == null) {
                        continue;
                    }
                    // For the account dimension in BGMD or new BG models, the record carries the
                    // member's dataset id, and members without one are skipped; in every other
                    // case the dataset id stored is 0.
                    if (( hasBgmd || hasNewBg) && hasAccount) {
                        if (!IDUtils.isNotNull(member.getDatasetId())) {
                            continue;
                        }
                        quotes.add(new MemberQuoteDao(modelId, member.getDatasetId(),
                                memberDimension.getId(), member.getId(), resource, resourceId));
                    } else {
                        quotes.add(new MemberQuoteDao(modelId, 0L, memberDimension.getId(),
                                member.getId(), resource, resourceId));
                    }
                    // Saves and clears the batch once it passes 50000 entries, that is at 50001,
                    // which bounds memory; the remainder is saved after the loop.
                    if (quotes.size() > 50000) {
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                                "save", new Object[] { quotes });
                        quotes.clear();
                    }
                }
                if (!quotes.isEmpty()) {
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                            "save", new Object[] { quotes });
                }
            }
        }

    }

    /**
     * Cache keyed by resource type, then model id, then resource number, giving the resource id.
     */
    private final Map<Integer, Map<Long, Map<String, Long>>> resourceMap = Maps.newLinkedHashMap();
    /**
     * Loads every record of the resource's entity with no filter and groups the records by model
     * id; a number repeated within one model keeps the last id read.
     */
    private Map<Long, Map<String, Long>> queryResourceIds(MemberQuoteResourceEnum resource) {
        final Map<Long, Map<String, Long>> resourceIdMap = new LinkedHashMap<>();
        try (final DataSet ds = QueryServiceHelper.queryDataSet("queryResource", resource.getEntityNumber(),
                "id, number, model.id", null, null)) {
            if (ds != null) {
                for (final Row row : ds) {
                    final Map<String, Long> resourceIds = resourceIdMap
                            .computeIfAbsent(row.getLong("model.id"), f -> new LinkedHashMap<>());
                    resourceIds.put(row.getString("number"), row.getLong("id"));
                }
            }
        }
        return resourceIdMap;
    }

    /**
     * Translates a legacy resource code to the new enum; null input, unlisted codes and the codes
     * handled without a value all return null.
     */
    private MemberQuoteResourceEnum getNewResource(String oldResourceValue) {
        if (oldResourceValue == null) {
            return null;
        }
        MemberQuoteResourceEnum resource = null;
        switch (oldResourceValue) {
        // 模板
        case "01":
            resource = MemberQuoteResourceEnum.Template;
            break;
        // 业务规则
        case "02":
            resource = MemberQuoteResourceEnum.BizRule;
            break;
        // 审核方案
        case "03":
            resource = MemberQuoteResourceEnum.Examine;
            break;
        // 抵消规则
        case "04":
            resource = MemberQuoteResourceEnum.OffsetRule;
            break;
        // 汇报方案
        case "11":
            resource = MemberQuoteResourceEnum.Scheme;
            break;
        // 调整方案
        case "08":
            resource = MemberQuoteResourceEnum.RollInit;
            break;
        // These codes have no new resource type, so their rows are not migrated.
        case "05":
        case "10":
            break;
        case "07":
            break;
        case "09":
            break;
        // 任务
        case "6":
            // Task lists are matched by the one-character code 6.
            resource = MemberQuoteResourceEnum.TaskList;
            break;
        default:
            break;
        }
        return resource;
    }

}
