/*
 * Decides whether dimension members or a whole dimension are still referenced by data. For
 * members, it asks the OLAP store which leaf member numbers hold data. For a dimension, it also
 * looks for non-preset members or templates. Both public entry points skip some types and then
 * call _checkQuote. That method sends member checks to checkShrekData, and dimension checks to
 * checkDimensionData plus a pass over the root member through checkShrekData. Results travel as a
 * map from member number to id: checkQuote returns the ids, while checkQuoteResult joins the
 * numbers into a localized message. Each call records its steps in a LogStats, which is written to
 * the log in a finally block.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;

import org.jetbrains.annotations.NotNull;

public class QuoteShrekDataCheck extends AbstractQuoteCheck {

    public static QuoteShrekDataCheck get() {
        return new QuoteShrekDataCheck();
    }

    /**
     * Returns the ids of the referenced members and drops their numbers. For a dimension check the
     * set can hold the dimension's own id next to member ids from the root pass. Variable and view
     * types return an empty set before any lookup. The finally block logs the stats whether the
     * check returns or throws.
     */
    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkDataQuote.");
        if (checkQuote.getMemberType() == MemberTypeEnum.VARIABLE.getType() ||
                checkQuote.getMemberType() == MemberTypeEnum.VIEW.getType()) {
            stats.addInfo("variable or view not check shrek data.");
            return Collections.emptySet();
        }
        try {
            return new HashSet<>(_checkQuote(checkQuote, stats).values());
        } finally {
            stats.addInfo("end-checkDataQuote.");
            log.info(stats.toString());
        }
    }

    /**
     * Shared core of both entry points. Empty member ids give an empty map, and so does any type
     * other than member or dimension. For a dimension, checkDimensionData returns a LinkedHashMap
     * that can be changed, which is why the root-member results can be merged into it with putAll.
     */
    private Map<String, Long> _checkQuote(@NotNull CheckQuote checkQuote, LogStats stats) {
        if (checkQuote.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            return Collections.emptyMap();
        }
        Map<String, Long> result;
        if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
            result = checkShrekData(checkQuote, stats);
        } else if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()) {
            result = checkDimensionData(checkQuote, stats);

            try {
                // The check runs again on a clone that is turned into a member check of the
                // dimension's root member, with children included, so data on any leaf under the
                // dimension also counts as a reference.
                CheckQuote _cloneCheck = (CheckQuote) checkQuote.clone();
                _cloneCheck.setMemberType(MemberTypeEnum.MEMBER.getType());
                _cloneCheck.setCheckChild(true);
                _cloneCheck.getMemberIds().clear();

                //维度类型的引用改为检查根成员：有视图时取视图的根成员，否则取维度的根成员
                IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
                Dimension _dimension = modelCache.getDimension(_cloneCheck.getDimensionId());
                if (IDUtils.isNotNull(_cloneCheck.getViewId())) {
                    _cloneCheck.getMemberIds().add(modelCache.getRootMember(_dimension.getNumber(), _cloneCheck.getViewId()).getId());
                } else {
                    // Without a view, the root is the dimension's member whose number equals the
                    // dimension number.
                    _cloneCheck.getMemberIds().add(_dimension.getMember(_dimension.getNumber()).getId());
                }
                Map<String, Long> _result = checkShrekData(_cloneCheck, stats);

                result.putAll(_result);
            } catch (CloneNotSupportedException ex) {
                log.error("checkQuote-clone-error:", ex);
            }
        } else {
            result = Collections.emptyMap();
        }
        return result;
    }

    /**
     * Returns the leaf members, keyed by number, that the OLAP store reports as holding data.
     * getChildren runs first so that children join the ids before they are resolved. Non-leaf
     * members never reach the store query. With a view id, members are looked up in each view
     * returned for it, and a number found in several views is kept once because the map is keyed
     * by number.
     */
    private Map<String, Long> checkShrekData(@NotNull CheckQuote checkQuote, LogStats stats) {
        //加载所有的子成员加入到验证列表中。
        getChildren(checkQuote);

        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());

        Set<Long> viewIds = null;
        Set<Long> viewGroupIds = null;
        if (IDUtils.isNotNull(checkQuote.getViewId())) {
            viewGroupIds = ViewGroupServiceHelper.getInstance().getViewGroupIdByViewId(checkQuote.getViewId());
            viewIds = ViewGroupServiceHelper.getInstance().getViewsByViewId(checkQuote.getViewId());
        }
        Map<String, Long> memberMap = Maps.newLinkedHashMap();
        Set<Long> datasetIds = Sets.newLinkedHashSet();

        // Members' own dataset ids are collected only for the Account dimension and only when no
        // view is given. They later decide which datasets are searched.
        boolean hasAccount = SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
        if (viewIds != null) {
            for (Long _viewId : viewIds) {
                View view = dimension.getView(_viewId);
                if (view != null) {
                    List<Member> members = view.getMemberByIds(checkQuote.getMemberIds());
                    if (members == null || members.isEmpty()) {
                        stats.addInfo("members is null.");
                        continue;
                    }
                    members.forEach(m -> {
                        //仅叶子成员做检查
                        if (m.isLeaf()) memberMap.put(m.getNumber(), m.getId());
                    });
                }
            }
        } else {
            List<Member> members = dimension.getMemberByIds(checkQuote.getMemberIds());
            if (members == null || members.isEmpty()) {
                stats.addInfo("members is null.");
            } else {
                members.forEach(m -> {
                    //仅叶子成员做检查
                    if (m.isLeaf()) memberMap.put(m.getNumber(), m.getId());
                    if (hasAccount) datasetIds.add(m.getDatasetId());
                });
                // Null and 0 dataset ids are dropped so that neither is passed on to loadDatasets.
                datasetIds.remove(null);
                datasetIds.remove(0L);
            }
        }
        // Without a leaf member nothing can hold data, so the store is not queried at all.
        if (memberMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<String> existNumber;
        // EB models are queried by dimension number and member numbers alone; other models need
        // the dataset list built below.
        if (modelCache.getModelobj().isModelByEB()) {
            existNumber = EbShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), dimension.getNumber(),
                    memberMap.keySet());
        } else {
            // For non-Account dimensions the datasets are chosen in this order: the given business
            // models, then the business models of the view groups, then every dataset of the model
            // that uses the dimension.
            if (hasAccount) {
                Member rootAccount = dimension.getMember("Account");
                //根成员，直接用模型全部的数据集ID，
                if (checkQuote.getMemberIds().contains(rootAccount.getId())) {
                    datasetIds.addAll(CollectionUtils.asSet(DatasetServiceHelper.queryDatasetIds(checkQuote.getModelId())));
                }
            } else {
                //指定了业务对象集。
                if (checkQuote.getBusModelIds() != null) {
                    datasetIds.addAll(DatasetServiceHelper.getDataSetIdByBusModelIds(checkQuote.getBusModelIds()));
                } else if (viewGroupIds != null) {
                    List<Long> busModelIds = BusinessModelServiceHelper.getInstance().
                            getBusModelIdsByViewGroupId(checkQuote.getModelId(), viewGroupIds);
                    // An empty business model list adds nothing, so datasetIds stays empty on this
                    // branch.
                    if (!busModelIds.isEmpty()) {
                        datasetIds.addAll(DatasetServiceHelper.getDataSetIdByBusModelIds(new HashSet<>(busModelIds)));
                    }
                } else {
                    //按维度去查询。
                    datasetIds.addAll(DatasetServiceHelper.queryDatasetIds(checkQuote.getModelId(), checkQuote.getDimensionId()));
                }
                // The list is narrowed only when the given dataset is already a candidate. For
                // example, candidates {10, 20} with dataset 20 become {20}, while dataset 30
                // leaves {10, 20} as they are.
                if (IDUtils.isNotNull(checkQuote.getDatasetId())
                        && datasetIds.contains(checkQuote.getDatasetId())) {
                    //如果指定当前数据集，则只用当前的数据集。
                    datasetIds.clear();
                    datasetIds.add(checkQuote.getDatasetId());
                }
            }
            List<Dataset> datasets = new ArrayList<>(datasetIds.size());
            DynamicObjectCollection _datasets = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
            // When no dataset loads, an empty list is still passed to the store query below.
            if (_datasets == null || _datasets.isEmpty()) {
                stats.addInfo("datasetIds is null.");
            } else {
                _datasets.forEach(d -> datasets.add(Dataset.of(d)));
            }
            existNumber = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), datasets,
                    dimension.getNumber(), memberMap.keySet());
        }
        // Keeps only the members whose number the store reported. For example, memberMap {A:1,
        // B:2, C:3} with existNumber {B} gives removes {A, C} and returns {B:2}. Removals are
        // gathered first because removing from memberMap while iterating its keySet would throw
        // ConcurrentModificationException.
        if (!existNumber.isEmpty()) {
            Set<String> removes = new HashSet<>(memberMap.size());
            for (String _existNumber : memberMap.keySet()) {
                if (!existNumber.contains(_existNumber)) removes.add(_existNumber);
            }
            if (!removes.isEmpty()) removes.forEach(memberMap::remove);
            return memberMap;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Reports the dimension itself, as number to id, when either query finds a row. Both queries
     * put the same key, so the map holds at most one entry. A dimension id with no epm_dimension
     * record throws KDBizException.
     */
    private Map<String, Long> checkDimensionData(@NotNull CheckQuote checkQuote, LogStats stats) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension",
                "id, number", new QFilter[]{new QFilter("id", "=", checkQuote.getDimensionId())});
        if (dimension == null) {
            throw new KDBizException("not find dimension. dimensionId = " + checkQuote.getDimensionId());
        }
        Map<String, Long> exitsMap = Maps.newLinkedHashMap();
        //数据集是空才验证用户自定义维度成员
        if (IDUtils.isNull(checkQuote.getDatasetId())) {
            Set<String> sources = new HashSet<>();
            sources.add(MemberSourceEnum.PRESET.getIndex());

            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", checkQuote.getModelId()));
            builder.add(new QFilter("dimension", "=", checkQuote.getDimensionId()));
            builder.add(new QFilter("membersource", "not in", sources));
            // The query returns at most one row because only the existence of a non-preset member
            // matters.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberCount", "epm_userdefinedmembertree", "id", builder.toArrays(), null, 1)) {
                if (ds != null && ds.hasNext()) {
                    exitsMap.put(dimension.getString("number"), dimension.getLong("id"));
                }
            }
        }
        stats.addInfo("check-eb-template-size.");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", checkQuote.getModelId());

        String templateEntityNumber;
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        // EB models search their template entity by model only; other models search
        // eb_templateentity by model and by the checked dataset id.
        if (modelCache.getModelobj().isModelByEB()) {
            templateEntityNumber = "eb_templateentity_bg";
        } else {
            templateEntityNumber = "eb_templateentity";
            builder.add("dataset", "=", checkQuote.getDatasetId());
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberCount", templateEntityNumber, "id", builder.toArrays(), null, 1)) {
            if (ds != null && ds.hasNext()) {
                exitsMap.put(dimension.getString("number"), dimension.getLong("id"));
            }
        }
        return exitsMap;
    }

    /**
     * Empty member ids pass at once. This method also passes the business model, dataset and
     * attribute value types without any check, which checkQuote does not do. A found reference
     * becomes a result flagged true instead of a set of ids.
     */
    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkQuoteResult.");
        if (checkQuote.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            return QuoteCheckResult.PASS_RESULT;
        }
        //以下类型不检查多维数据库数据
        if (checkQuote.getMemberType() == MemberTypeEnum.VARIABLE.getType() ||
                checkQuote.getMemberType() == MemberTypeEnum.VIEW.getType() ||
                checkQuote.getMemberType() == MemberTypeEnum.BUSINESS_MODEL.getType() ||
                checkQuote.getMemberType() == MemberTypeEnum.DATASET.getType() ||
                checkQuote.getMemberType() == MemberTypeEnum.ATTRIBUTEVALUE.getType()) {
            stats.addInfo("variable or view not check shrek data.");
            return QuoteCheckResult.PASS_RESULT;
        }

        try {
            Map<String, Long> _existMembers = _checkQuote(checkQuote, stats);
            if (!_existMembers.isEmpty()) {
                // Numbers are joined with commas into the %1 placeholder, so members A and B give
                // "A,B". The wording for a dimension depends on whether the model is an EB model.
                String _number = StringUtils.join(_existMembers.keySet(), ',');
                String _msg = "";
                if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
                    _msg = ResManager.loadResFormat("维度成员(%1)被多维数据库数据引用",
                            "QuoteShrekDataCheck_0", "epm-eb-business", _number);
                } else if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()) {
                    IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
                    if (modelCache.getModelobj().isModelByEB()) {
                        _msg = ResManager.loadResFormat("维度(%1)被数据、维度成员或者模板引用",
                                "QuoteShrekDataCheck_1", "epm-eb-business", _number);
                    } else {
                        _msg = ResManager.loadResFormat("维度(%1)被数据、非预置维度成员引用",
                                "QuoteShrekDataCheck_2", "epm-eb-business", _number);
                    }
                }
                return new QuoteCheckResult(true, _msg);
            } else {
                return QuoteCheckResult.PASS_RESULT;
            }
        } finally {
            stats.addInfo("end-checkQuoteResult.");
            log.info(stats.toString());
        }
    }
}
