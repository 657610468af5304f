/*
 * Builds budget-control warning messages by turning each selected warning scheme into dimension
 * member combinations, querying budget balances for them and letting the scheme's rule fill
 * warning report rows. The public getData narrows scheme ids from filters and formula ids, loads
 * default version, data type, audit trail, currency and metric members per model, then calls
 * calcMemberList, which feeds the recursive calcMembers Cartesian product. Combinations already
 * present in earlier warnings are skipped through a ControlWarningMemberNode tree from
 * innerQueryHasMembers. Balances are queried in batches by the private getData, and report heads
 * plus split reports are saved together at the end.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.gridfilter.CommonFilter;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.model.BgPeriodUserDefinedUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Also acts as the CommonFilter provider for the warning scheme entity, exposing its filter
 * columns and the fields that can be registered.
 */
public class ControlWarningDataSourceHelper implements CommonFilter {

    private final static Log log = LogFactory.getLog(ControlWarningDataSourceHelper.class);
    /**
     * Batch size for balance queries; members are sent to the private getData in slices of this
     * size, and calcMembers and calcMemberList run the member check each time their count grows by
     * this much.
     */
    public final static int MAX_BATCH = 50000;
    /**
     * Percentage handed to every ControlWarningMemberCheckHelper.checkMember call; read once when
     * the helper is constructed.
     */
    private Double usePercent = ControlWarningMemberCheckHelper.getCheckMemberPercent();
    /**
     * Limit expressed in units of ten thousand: both the combination count and the warning entry
     * count are compared against dataSize * 10000, e.g. 50 allows 500000, and the messages show
     * the raw value with the ten-thousand unit.
     */
    private Integer dataSize =  BgControlLogUtils.getWarningDataSize();

    /**
     * Returns the split warning reports for the selected schemes; report heads with no warning
     * rows are saved but not returned. A null formulaIds means no formula restriction, while a
     * non-null empty set means nothing can match.
     */
    public DynamicObjectCollection getData(Long warningId, String warningName, List<QFilter> qFilterList, Set<Long> formulaIds) {
        if (formulaIds != null && formulaIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        ControlWarningMemberCheckHelper.checkMember(usePercent);
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectCollection saveResult = new DynamicObjectCollection();
        long st = System.currentTimeMillis();
        log.info("budget-control-warning-log : time-begin");
        Set<Long> ids = null;
        // Scheme ids from the filters; if the query throws, the error is only logged and ids stays
        // an empty set, so the method returns an empty result below.
        if (qFilterList != null && !qFilterList.isEmpty()) {
            ids = Sets.newHashSet();
            try {
                log.info("budget-control-warning-log : QFilter:" + JSONUtils.toString(qFilterList));
                List<Object> keys = QueryServiceHelper.queryPrimaryKeys("bgc_controlwarnningscheme", qFilterList.toArray(new QFilter[0]), null, Integer.MAX_VALUE);
                if (keys != null) {
                    for (Object obj : keys) {
                        ids.add(IDUtils.toLong(obj));
                    }
                }
            } catch (Throwable e) {
                log.info("budget-control-warning-log : QFilter-error:" + e);
            }
        }
        // Intersects the filter result with the formula ids, or uses the formula ids alone when no
        // filters were given; retainAll changes ids in place, which is a fresh set at that point.
        if (formulaIds != null) {
            if (ids == null) {
                ids = formulaIds;
            } else {
                ids.retainAll(formulaIds);
            }
        }
        // ids stays null only when there are neither filters nor formula ids, in which case
        // queryWarningScheme receives null; an empty set here means no scheme is selected.
        if (ids != null && ids.isEmpty()) {
            return result;
        }
        Map<Long, ControlWarningScheme> schems = ControlWarningHelper.queryWarningScheme(ids);
        if (schems == null || schems.isEmpty()) {
            return result;
        }
        Map<Long, List<ControlWarningScheme>> schemeMap = new HashMap<>(10);
        // Groups schemes by model key, since the default members and the currency and metric
        // lookups below are held per group.
        schems.values().forEach(f -> schemeMap.computeIfAbsent(f.getModelKey(), g -> new ArrayList<>(10)).add(f));
        log.info("budget-control-warning-log : time-endQueryWarningScheme " + (System.currentTimeMillis() - st));
        List<Map<String, String>> members = new ArrayList<>(schems.size());
        Map<String, String> oneMembers = Maps.newHashMap();
        Long modelId = null;
        Long bussModelId = null;
        Map<String, Set<String>> memberList = Maps.newHashMap();
        Map<String, Set<String>> oneMemberList = Maps.newHashMap();
        Set<Long> modelIds = Sets.newHashSet();
        Set<String> dimNumbers = Sets.newHashSet();
        for (Entry<Long, List<ControlWarningScheme>> entry : schemeMap.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            for (ControlWarningScheme scheme : entry.getValue()) {
                modelIds.add(scheme.getModelId());
            }
        }
        Map<Long, Map<String, Set<Long>>> defaultMemberList = new HashMap<>(10);
        // Fills the version, data type and audit trail defaults per model key from the business
        // models cached for the current scenario version; calcMemberList later reads them by
        // scheme.getModelKey().
        queryControlVersion(defaultMemberList, modelIds);
        //查询已有成员组合，剔除已访问过的组合
        Map<Long, ControlWarningMemberNode> warnHasMembers = queryHasMembers(schemeMap);
        ControlWarningMemberNode memberNode = null;
        log.info("budget-control-warning-log : time-queryControlVersion " + (System.currentTimeMillis() - st));
        Map<Long, BgPeriodUserDefinedUtils> pUtilsMap = new HashMap<>(10);
        // Caches shared across all schemes of this run and passed into queryHasReceiverOrg and
        // splitByReceiver, so receiver lookups for the same organisations are reused.
        Map<Long, Set<Long>> bailOrgMap = new HashMap<>(10), orgPesonMap = new HashMap<>(10);
        try {
            for (Entry<Long, List<ControlWarningScheme>> entry : schemeMap.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                // Currency and metric defaults are read from the control record table once per
                // group, by its first scheme; if either is missing the break skips every scheme of
                // that group, which then gets no report head at all.
                boolean isFirst = true;
                for (ControlWarningScheme scheme : entry.getValue()) {
                    log.info("budget-control-warning-log : time-scheme " + (System.currentTimeMillis() - st));
                    log.info("budget-control-warning-log : modelid = " + scheme.getModelId());
                    modelId = scheme.getModelId();
                    BgPeriodUserDefinedUtils utils = pUtilsMap.get(modelId);
                    if (utils == null) {
                        utils = new BgPeriodUserDefinedUtils(modelId);
                        pUtilsMap.put(modelId, utils);
                    }
                    // The year number stored in each report head comes from the current date, or
                    // from the model's user-defined periods when it has them.
                    CalendarHelper calendar = new CalendarHelper();//以当前的日期
                    calendar.setTime(getCurrentDate());
                    String time = BgPeriodUtils.getPeriodYear(calendar.getCurrentlyYear());
                    if (utils.isPeriodUserDefine()) {
                        time = utils.getPeriodNumber(BgControlPeriodTypeEnum.YEAR.getIndex(), getCurrentDate());
                    }
                    bussModelId = scheme.getBussModelId();
                    //默认的币种、度量
                    Map<String, Set<Long>> defaultMap = defaultMemberList.computeIfAbsent(entry.getKey(), f -> Maps.newHashMap());
                    if (isFirst) {
                        boolean b = queryByControlRecord(modelId, bussModelId, defaultMap, "fcurrencyid", SysDimensionEnum.Currency.getNumber());
                        log.info("budget-control-warning-log : time-queryByControlRecord-fcurrencyid" + (System.currentTimeMillis() - st));
                        if (!b) {
                            break;
                        }
                        b = queryByControlRecord(modelId, bussModelId, defaultMap, "fmetricid", SysDimensionEnum.Metric.getNumber());
                        log.info("budget-control-warning-log : time-queryByControlRecord-fmetricid" + (System.currentTimeMillis() - st));
                        if (!b) {
                            break;
                        }
                    }
                    isFirst = false;
                    // members and memberList are reused per scheme and must be cleared;
                    // oneMembers, oneMemberList and dimNumbers are also shared but are reset
                    // inside calcMemberList and calcMembers.
                    members.clear();
                    memberList.clear();
                    memberNode = warnHasMembers.get(scheme.getId());
                    try {
                        // An oversized combination set surfaces here as ControlWarningException
                        // and is rethrown with a localized message naming the scheme (its name if
                        // loadable, else its number) and the limit; the outer catch then notifies
                        // model owners.
                        calcMemberList(scheme, defaultMemberList, members, memberList, oneMemberList, oneMembers, dimNumbers, memberNode, bailOrgMap, orgPesonMap);
                    } catch (ControlWarningException ex) {
                        String schemeName = scheme.getNumber();
                        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(scheme.getId(), "bgc_controlwarnningscheme", "name");
                        if (obj != null) {
                            schemeName = obj.getString("name");
                        }
                        String message = ResManager.loadResFormat("预警方案%1中维度成员组合数超过系统限制%2万，请减少后重试。",
                                "ControlWarningDataSourceHelper_1", "epm-eb-business", schemeName, dataSize);
                        throw new ControlWarningException(message);
                    }
                    log.info("budget-control-warning-log : time-calcMemberList " + (System.currentTimeMillis() - st));
                    DynamicObject report = ControlWarningHelper.buildReportHead(scheme, time, warningId, 0L);
                    // A scheme with no new combinations still gets its empty report head saved.
                    if (members.isEmpty()) {
                        saveResult.add(report);
                        continue;
                    }
                    log.info("members=" + JSONUtils.toString(members));
                    // Ceiling division: 120000 members give (119999 / 50000) + 1 = 3 batches
                    // covering 0–50000, 50000–100000 and 100000–120000; the end index is clipped
                    // to the list size.
                    int batchCount = (members.size() - 1) / MAX_BATCH + 1;
                    for (int i = 0; i < batchCount; i++) {
                        int startIndex = i * MAX_BATCH;
                        int endIndex = startIndex + MAX_BATCH;
                        if (endIndex > members.size()) {
                            endIndex = members.size();
                        }
                        log.info("budget-control-warning-log : getData = " + (i + 1) + "/" + batchCount);
                        ControlWarningMemberCheckHelper.checkMember(usePercent);
                        // Each batch adds rows to the same report head through the rule's
                        // checkWarning; the slices are views of members, so they must be used
                        // before members is cleared for the next scheme.
                        getData(result, scheme, report, members.subList(startIndex, endIndex), bussModelId);
                        log.info("budget-control-warning-log : time-getData " + (System.currentTimeMillis() - st));
                    }
                    //拆分获取预警人
                    if (!report.getDynamicObjectCollection("entryentity").isEmpty()) {
                        // Reports with rows are split per receiver and appended to result; the
                        // entry count then totals every report in result so far, across all
                        // schemes, not only this one.
                        result.addAll(ControlWarningHelper.splitByReceiver(scheme, time, report, bailOrgMap, orgPesonMap));
                        int count = 0;
                        for (DynamicObject obj : result) {
                            count += obj.getDynamicObjectCollection("entryentity").size();
                        }
                        // Exceeding dataSize * 10000 entries stops the whole run with a message
                        // naming the warning, e.g. 30 allows 300000 entries in total.
                        if (count > dataSize * 10000) {
                            String message = ResManager.loadResFormat("预警监控方案%1中预警消息数超过系统限制%2万条，请调整预警监控方案。",
								"ControlWarningDataSourceHelper_2", "epm-eb-business", warningName, dataSize);
                            throw new ControlWarningException(message);
                        }
                    } else {
                        // Heads without rows are kept only for saving; they are not part of the
                        // returned collection.
                        saveResult.add(report);
                    }
                }
            }
        } catch (ControlWarningException ex) {
            //获取模型创建人及管理员发送消息
            Set<Long> receivers = Sets.newHashSetWithExpectedSize(16);
            // On a limit failure the receivers are the creators of every model touched in this run
            // plus each model's managers; the set removes duplicates before the message is sent.
            try (DataSet ds = QueryServiceHelper.queryDataSet("querySchemeCreator", "epm_model", "id, creator",
                    new QFilter("id", "in", modelIds).toArray(), null)) {
                while (ds != null && ds.hasNext()) {
                    receivers.add(ds.next().getLong("creator"));
                }
            }
            Map<Long, List<Long>> manageUserIds = PermUpgradesUtil.getInstance().getModelManagers(new ArrayList<>(modelIds));
            for (List<Long> manages : manageUserIds.values()) {
                if (manages == null || manages.isEmpty()) {
                    continue;
                }
                receivers.addAll(manages);
            }
            String title = ResManager.loadKDString("预警控制预警执行失败", "ControlWarningDataSourceHelper_3", "epm-eb-business");
            MessageUtils.get().sendMessage("bgc_controlwarnningscheme", title, ex.getMessage(), new ArrayList<>(receivers),
                    MessageUtils.MessageType.YUNZHIJIA);
            // The failure is rethrown as a business exception after the notification, so nothing
            // from this run is saved.
            throw new KDBizException(ex.getMessage());
        }
        // Heads without rows and split reports with rows are saved in one call; only the latter
        // are returned.
        saveResult.addAll(result);
        if (!saveResult.isEmpty()) {
            ControlWarningMemberCheckHelper.checkMember(usePercent);
            SaveServiceHelper.save(saveResult.toArray(new DynamicObject[0]));
            log.info("budget-control-warning-log : time-saveWarn " + (System.currentTimeMillis() - st));
        }
        return result;
    }

    //预警方案已有监控成员
    private Map<Long, ControlWarningMemberNode> queryHasMembers(Map<Long, List<ControlWarningScheme>> schemeMap) {
        // Only schemes whose rule has a send time are looked up, so schemes without one get no
        // node and all their combinations are treated as new.
        if (schemeMap == null || schemeMap.isEmpty()) {
            return Maps.newHashMap();
        }
        Map<Long, String> warnSends = Maps.newHashMap();
        for (List<ControlWarningScheme> schemes : schemeMap.values()) {
            for (ControlWarningScheme scheme : schemes) {
                if (StringUtils.isNotEmpty(scheme.getRule().getSendTime())) {
                    warnSends.put(scheme.getId(), scheme.getRule().getSendTime());
                }
            }
        }
        return innerQueryHasMembers(warnSends);
    }

    /**
     * Builds, per scheme id, a tree of member combinations already used in historical warnings;
     * calcMembers asks this tree whether a new combination is already covered. The member check
     * runs between the heavier steps.
     */
    protected Map<Long, ControlWarningMemberNode> innerQueryHasMembers(Map<Long, String> warnSends) {
        Map<Long, ControlWarningMemberNode> result = Maps.newHashMap();
        ControlWarningMessageCompilerHelper helper = new ControlWarningMessageCompilerHelper();
        if (warnSends.isEmpty()) {
            return result;
        }
        DynamicObjectCollection warnCols = ControlWarningHelper.queryHistWarn(warnSends);
        ControlWarningMemberCheckHelper.checkMember(usePercent);
        if (warnCols == null || warnCols.isEmpty()) {
            return result;
        }
        //先分离模型id、业务模型id
        Map<String, Map<Long, DynamicObjectCollection>> warnMap = helper.splitWarnMap(warnCols);
        ControlWarningMemberCheckHelper.checkMember(usePercent);
        //获取预警消息中含有的维度成员
        Map<String, Map<Long, List<Map<String, Member>>>> memberMap = helper.queryMemberMap(warnMap);
        ControlWarningMemberCheckHelper.checkMember(usePercent);
        if (memberMap == null || memberMap.isEmpty()) {
            return result;
        }
        Long modelid = null;
        Long bussmodelid = null;
        IModelCacheHelper cachehelper = null;
        ControlWarningMemberNode node = null;
        List<Dimension> dimensions = null;
        String[] dimNumbers = null;
        for (Entry<String, Map<Long, List<Map<String, Member>>>> memberEntry : memberMap.entrySet()) {
            modelid = helper.getModelId(memberEntry.getKey());
            bussmodelid = helper.getBussModelId(memberEntry.getKey());
            cachehelper = ModelCacheContext.getOrCreate(modelid);
            // Without a business model the model's full dimension list is used, otherwise the list
            // for that business model.
            dimensions = IDUtils.isNull(bussmodelid) ? cachehelper.getDimensionList() : cachehelper.getDimensionListByBusModel(bussmodelid);
            if (dimensions == null || dimensions.isEmpty()) {
                log.info("budget-control-warning-log : dimensions-is-empty:" + modelid);
                continue;
            }
            // Copied before removeIf so the cached dimension list is not modified.
            dimensions = new ArrayList<>(dimensions);
            //移除内部往来维度
            dimensions.removeIf(f -> SysDimensionEnum.InternalCompany.getNumber().equals(f.getNumber()));
            dimNumbers = new String[dimensions.size()];
            int index = 0;
            // Period and budget period are left out of the node's dimension order, and the
            // internal company dimension was removed above, so neither time nor internal company
            // decides whether a combination counts as already warned; index only advances for kept
            // dimensions.
            for (int i = 0; i < dimensions.size(); i++) {
                if (SysDimensionEnum.Period.getNumber().equals(dimensions.get(i).getNumber())) {
                    continue;
                }
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensions.get(i).getNumber())) {
                    continue;
                }
                dimNumbers[index++] = dimensions.get(i).getNumber();
            }
            for (Entry<Long, List<Map<String, Member>>> entry : memberEntry.getValue().entrySet()) {
                // Each scheme id gets its own root built with the dimension order of its model
                // key, then every historical member map is added to it.
                node = ControlWarningMemberNode.createRoot(dimNumbers);
                result.put(entry.getKey(), node);
                for (Map<String, Member> _memberMap : entry.getValue()) {
                    node.addMember(_memberMap);
                }
            }
        }
        ControlWarningMemberCheckHelper.checkMember(usePercent);
        // Logging the tree is best effort; a failure while serialising it is ignored.
        try {
            log.info("budget-control-warning-log : hasMembers = " + JSONUtils.toString(result));
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Loads the distinct ids of one column from the control record table into defaultMap under
     * dimNumber; returns false when the table does not exist or holds no ids, which makes getData
     * skip the scheme group.
     */
    private boolean queryByControlRecord(Long modelId, Long bussModelId, Map<String, Set<Long>> defaultMap, String field, String dimNumber) {
        // Models without a business model share the common table and are filtered by fmodelid; a
        // business model has its own table, which is read without a model filter.
        String controlTable = IDUtils.isNull(bussModelId) ?
                "t_eb_bgcontrolrecord" :
                BizModel.getBgControlRecordTable(bussModelId);
        if (SqlBatchUtils.hasTable(controlTable)) {
            SqlBuilder sql = new SqlBuilder();
            // field and controlTable come from constants in this class or from BizModel, not from
            // user input.
            sql.append("select distinct " + field + " from " + controlTable);
            if (IDUtils.isNull(bussModelId)) {
                sql.append(" where fmodelid = ?", modelId);
            }
            Set<Long> ids = Sets.newHashSet();
            try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
                ds.forEach(f -> ids.add(f.getLong(field)));
            }
            if (ids.isEmpty()) {
                log.info("budget-control-warning-log : no-" + field + " = " + controlTable);
                return false;
            }
            defaultMap.put(dimNumber, ids);
        } else {
            log.info("budget-control-warning-log : no-table = " + controlTable);
            return false;
        }
        return true;
    }

    //控制版本
    private void queryControlVersion(Map<Long, Map<String, Set<Long>>> defaultMemberList, Set<Long> modelIds) {
        // The cached business models are matched by id against modelIds, but the defaults are
        // stored under the model's key, which getData and calcMemberList look up as the scheme's
        // model key.
        Collection<BizModel> bizModels = queryCacheByScenVerNoTime();
        if (bizModels == null) {
            return;
        }
        for (BizModel bizModel : bizModels) {
            if (bizModel.getStartVersion() == null) {
                continue;
            }
            if (!modelIds.contains(bizModel.getId())) {
                continue;
            }
            // Records on the cached BizModel which business model its control version belongs to,
            // 0 when none is set.
            if (IDUtils.isNotNull(bizModel.getStartVersion().getLong("bussmodel.id"))) {
                bizModel.setControlBusModelId(bizModel.getStartVersion().getLong("bussmodel.id"));
            } else {
                bizModel.setControlBusModelId(0L);
            }
            Map<String, Set<Long>> membermap = defaultMemberList.computeIfAbsent(bizModel.getKey(), f -> new HashMap<>(10));
            membermap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), g -> new HashSet<>(10)).add(bizModel.getStartVersion().getLong("version.id"));
            // A missing data type or audit trail is stored as 0L; calcMemberList later replaces 0
            // with the data type member numbered Budget and the audit trail member numbered
            // ATTotal.
            if (IDUtils.isNotNull(bizModel.getStartVersion().getLong("datatype.id"))) {
                membermap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), f -> new HashSet<>(10)).add(bizModel.getStartVersion().getLong("datatype.id"));
            } else {
                membermap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), f -> new HashSet<>(10)).add(0L);
            }
            if (IDUtils.isNotNull(bizModel.getStartVersion().getLong("audittrail.id"))) {
                membermap.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), f -> new HashSet<>(10)).add(bizModel.getStartVersion().getLong("audittrail.id"));
            } else {
                membermap.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), f -> new HashSet<>(10)).add(0L);
            }
        }
    }

    /**
     * Protected so the source of cached business models can be overridden; uses the current time.
     */
    protected Collection<BizModel> queryCacheByScenVerNoTime(){
        return CacheServiceHelper.queryCacheByScenVer(new Date());
    }

    //笛卡尔积的实现 部分维度会占用大量内存
    private void calcMembers(IModelCacheHelper cachehelper, List<Map<String, String>> members, Map<String, Set<String>> memberList,
                             ControlWarningScheme scheme, Map<String, String> oneMembers, Set<String> dimNumbers, ControlWarningMemberNode node) {
        // Entry point of the Cartesian product: every combination of one member per dimension in
        // memberList is appended to members unless the node already covers it.
        if (members == null || memberList == null || memberList.isEmpty() || oneMembers == null) {
            return;
        }
        Entry<String, Set<String>>[] entrys = memberList.entrySet().toArray(new Entry[0]);
        Entry<String, Set<String>> accEntry = null;
        int accIndex = -1;
        for (int i = 0; i < entrys.length; i++) {
            if (SysDimensionEnum.Account.getNumber().equals(entrys[i].getKey())) {
                accEntry = entrys[i];
                accIndex = i;
            }
        }
        // Moves the account dimension to position 0 so the recursion picks an account first; each
        // account reloads dimNumbers with the dimensions of its data set, which decides which
        // other dimensions apply.
        if (accIndex > 0) {
            entrys[accIndex] = entrys[0];
            entrys[0] = accEntry;
        }
        // If no account dimension is present, dimNumbers keeps whatever an earlier call left in
        // it, since the set is shared across schemes.
        calcMembers(cachehelper, members, entrys, oneMembers, dimNumbers, node, 0);
    }

    //递归实现
    private void calcMembers(IModelCacheHelper cachehelper, List<Map<String, String>> members,
                             Entry<String, Set<String>>[] entrys, Map<String, String> oneMembers, Set<String> dimNumbers, ControlWarningMemberNode node, int index) {
        // Depth-first over entrys; oneMembers holds the current partial combination and is
        // overwritten level by level, so a copy is stored at each leaf.
        Entry<String, Set<String>> entry = entrys[index];
        // A dimension that the current account's data set does not use is dropped from the
        // combination and skipped; this keeps the product from multiplying by members that cannot
        // apply.
        if (!SysDimensionEnum.Account.getNumber().equals(entry.getKey()) && !dimNumbers.contains(entry.getKey())) {
            //当前科目的维度中不含此维度，移除后继续下一个维度
            oneMembers.remove(entry.getKey());
            // At the last level the combination is stored only if the node does not already
            // contain it; a null node means nothing has been warned yet.
            if (entrys.length - 1 == index) {
                if (node != null && node.hasMember(oneMembers)) {
                    //已包含-不需要返回，已有被包含的成员存在
                } else {
                    members.add(new HashMap<>(oneMembers));
                }
            } else {
                calcMembers(cachehelper, members, entrys, oneMembers, dimNumbers, node, index + 1);
            }
        } else {
            // An empty member set yields no combinations at all for this branch, since the loop
            // never runs.
            for (String number : entry.getValue()) {
                if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                    //重新装载
                    dimNumbers.clear();
                    Member acc = cachehelper.getDimension(SysDimensionEnum.Account.getNumber()).getMember(0L, number);
                    if (acc == null) {
                        log.info("budget-control-warning-log :  acc-is-empty: " + number);
                        continue;
                    }
                    Long dataseteid = cachehelper.getDimension(SysDimensionEnum.Account.getNumber()).getMember(0L, number).getDatasetId();
                    List<Dimension> dimensions = cachehelper.getDimensionList(dataseteid);
                    if (dimensions == null || dimensions.isEmpty()) {
                        log.info("budget-control-warning-log :  dimensions-is-empty: " + number);
                        continue;
                    }
                    dimensions.forEach(f -> dimNumbers.add(f.getNumber()));
                }
                oneMembers.put(entry.getKey(), number);
                // Leaf reached: every dimension has contributed a member or been dropped.
                if (entrys.length - 1 == index) {
                    //判断 ICNONE
                    boolean hasIc = oneMembers.containsKey(SysDimensionEnum.InternalCompany.getNumber());
                    // Historical warnings may carry the internal company member ICNone; when the
                    // new combination has no internal company member, it is also tested with
                    // ICNone added, then restored.
                    boolean hasMembers = node != null && node.hasMember(oneMembers);
                    if (!hasMembers && !hasIc) {
                        oneMembers.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                        hasMembers = node != null && node.hasMember(oneMembers);
                        //移除
                        oneMembers.remove(SysDimensionEnum.InternalCompany.getNumber());
                    }
                    if (node != null && hasMembers) {
                        //已包含-不需要返回，已有被包含的成员存在
                    } else {
                        if (!hasIc) {
                            oneMembers.remove(SysDimensionEnum.InternalCompany.getNumber());
                        }
                        // A copy is stored because oneMembers keeps changing as the recursion
                        // continues.
                        members.add(new HashMap<>(oneMembers));
                        // With MAX_BATCH 50000 the member check runs at 50000, 100000 and so on.
                        if (members.size() % MAX_BATCH == 0) {
                            ControlWarningMemberCheckHelper.checkMember(usePercent);
                        }
                        // Stops the recursion when the count passes dataSize * 10000; getData
                        // turns this into a message naming the scheme.
                        if (members.size() > dataSize*10000) {
                            throw new ControlWarningException("member is too large");
                        }
                    }
                } else {
                    calcMembers(cachehelper, members, entrys, oneMembers, dimNumbers, node, index + 1);
                }
            }
        }
    }

    /**
     * Builds the per-scheme base dimensions (version, currency, change type, metric and data type
     * for non-EB models, audit trail, entity, period), then for each scheme entry adds the entry's
     * own members and runs calcMembers; returns early with no combinations when a required
     * default, organisation or period is missing.
     */
    private void calcMemberList(ControlWarningScheme scheme, @NotNull Map<Long, Map<String, Set<Long>>> defaultMemberList, List<Map<String, String>> members,
                                Map<String, Set<String>> memberList, Map<String, Set<String>> oneMemberList, Map<String, String> oneMembers, Set<String> dimNumbers, ControlWarningMemberNode node,
                                Map<Long, Set<Long>> bailOrgMap, Map<Long, Set<Long>> orgPesonMap) {
        if (scheme == null || memberList == null) {
            return;
        }
        IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(scheme.getModelId());
        // Defaults are keyed by model key; a missing or empty map means queryControlVersion and
        // queryByControlRecord found nothing for this group.
        Map<String, Set<Long>> defaultMap = defaultMemberList.get(scheme.getModelKey());
        if (defaultMap == null || defaultMap.isEmpty()) {
            log.info("budget-control-warning-log :  defaultMap-is-empty: " + JSONUtils.toString(defaultMap));
            return;
        }
        log.info("budget-control-warning-log :  defaultMap: " + JSONUtils.toString(defaultMap));
        Dimension dimension = cachehelper.getDimension(SysDimensionEnum.Version.getNumber());
        addDefaultMember(memberList, dimension, defaultMap, cachehelper, scheme.getBussModelId());
        dimension = cachehelper.getDimension(SysDimensionEnum.Currency.getNumber());
        Set<Long> ids = new HashSet<>();
        addDefaultMember(memberList, dimension, defaultMap, cachehelper, scheme.getBussModelId());
        dimension = cachehelper.getDimension(SysDimensionEnum.ChangeType.getNumber());
        ids.clear();
        // Change type is always the single member numbered CurrentPeriod.
        ids.add(cachehelper.getMemberByAnyView(scheme.getBussModelId(), SysDimensionEnum.ChangeType.getNumber(), "CurrentPeriod").getId());
        addMember(memberList, dimension, ids, cachehelper, scheme.getBussModelId());
        //度量和数据类型只用于非EB模型
        Set<Long> defIds = null;
        // Metric and data type are added only for models that are not EB models.
        if (!cachehelper.getModelobj().isModelByEB()) {
            dimension = cachehelper.getDimension(SysDimensionEnum.Metric.getNumber());
            addDefaultMember(memberList, dimension, defaultMap, cachehelper, scheme.getBussModelId());
            dimension = cachehelper.getDimension(SysDimensionEnum.DataType.getNumber());
            defIds = defaultMap.get(dimension.getNumber());
            if (defIds == null) {
                return;
            }
            // The 0 placeholder from queryControlVersion becomes the Budget data type member; this
            // changes the set held in defaultMap, so later schemes of the same model key see the
            // replaced id.
            if (defIds.contains(0L)) {
                defIds.add(cachehelper.getMemberByAnyView(scheme.getBussModelId(), SysDimensionEnum.DataType.getNumber(), "Budget").getId());
            }
            defIds.remove(0L);
            addDefaultMember(memberList, dimension, defaultMap, cachehelper, scheme.getBussModelId());
        }
        dimension = cachehelper.getDimension(SysDimensionEnum.AuditTrail.getNumber());
        defIds = defaultMap.get(dimension.getNumber());
        if (defIds == null) {
            return;
        }
        // Same replacement for audit trail, using the ATTotal member of the audit trail dimension.
        if (defIds.contains(0L)) {
            defIds.add(dimension.getMember(0L, "ATTotal").getId());
        }
        defIds.remove(0L);
        addDefaultMember(memberList, dimension, defaultMap, cachehelper, scheme.getBussModelId());
        dimension = cachehelper.getDimension(SysDimensionEnum.Entity.getNumber());
        //组织剔除无接收人的
        List<Long> orgIds = ControlWarningHelper.queryHasReceiverOrg(scheme, scheme.getOrgIds(), bailOrgMap, orgPesonMap);
        // Only organisations that have at least one receiver are kept, so combinations that nobody
        // would receive are never built.
        if (orgIds == null || orgIds.isEmpty()) {
            log.info("budget-control-warning-log :  orgIds-empty: " + JSONUtils.toString(orgIds));
            return;
        }
        log.info("budget-control-warning-log :  orgIds: " + JSONUtils.toString(orgIds));
        addMember(memberList, dimension, orgIds, cachehelper, scheme.getBussModelId());
        // Adds both the current month and the year total period; if either member is missing no
        // combinations are built for the scheme.
        if (!fillPeriodMember(memberList, cachehelper)) {
            return;
        }
        int lastCount = 0;
        log.info("budget-control-warning-log :  scheme-size: " + scheme.getEntrys().size());
        boolean isNeedLog = BgControlLogUtils.isNeedLog();
        for (ControlWarningSchemeEntry entry : scheme.getEntrys().values()) {
            // Each entry starts from the base dimensions; putAll copies the set references of
            // memberList, not the sets themselves.
            oneMemberList.clear();
            oneMemberList.putAll(memberList);
            if (isNeedLog) {
                log.info("budget-control-warning-log : entry.getMemberMap(): " + JSONUtils.toString(entry.getMemberMap()));
            }
            // Entry members are keyed by dimension id and converted to member numbers like the
            // base ones.
            for (Entry<Long, List<Long>> mEntry : entry.getMemberMap().entrySet()) {
                dimension = cachehelper.getDimension(mEntry.getKey());
                addMember(oneMemberList, dimension, mEntry.getValue(), cachehelper, scheme.getBussModelId());
            }
            oneMembers.clear();
            if (isNeedLog) {
                log.info("budget-control-warning-log : oneMemberList: " + JSONUtils.toString(oneMemberList));
            }
            // Combinations of every entry accumulate in the same members list.
            calcMembers(cachehelper, members, oneMemberList, scheme, oneMembers, dimNumbers, node);
            if (isNeedLog) {
                log.info("budget-control-warning-log : members.size: " + members.size());
            }
            // Runs the member check once the list has grown by more than MAX_BATCH since the last
            // check.
            if ((members.size() - lastCount) > MAX_BATCH) {
                ControlWarningMemberCheckHelper.checkMember(usePercent);
                lastCount = members.size();
            }
        }
    }

    /**
     * Adds the default ids stored for this dimension's number; a null dimension or no defaults
     * leaves memberList unchanged.
     */
    private void addDefaultMember(Map<String, Set<String>> memberList, Dimension dimension, Map<String, Set<Long>> defaultMap,
                                  IModelCacheHelper modelcache, Long bussModelId) {
        if (dimension == null) {
            return;
        }
        if (defaultMap.get(dimension.getNumber()) == null || defaultMap.get(dimension.getNumber()).isEmpty()) {
            log.info("budget-control-warning-log :  defaultMap-" + dimension.getNumber() + "-is-empty: " + JSONUtils.toString(defaultMap));
            return;
        }
        addMember(memberList, dimension, defaultMap.get(dimension.getNumber()), modelcache, bussModelId);
    }

    /**
     * Adds the current month and the year total to memberList, returning false when either member
     * is missing. EB models use the Year dimension, the current month on Period and M_YearTotal;
     * other models put both the month and the year number on the budget period dimension, using
     * user-defined period numbers when the model has them.
     */
    private boolean fillPeriodMember(Map<String, Set<String>> memberList, IModelCacheHelper cachehelper) {
        CalendarHelper helper = new CalendarHelper();
        helper.setTime(getCurrentDate());
        BgPeriodUserDefinedUtils utils = new BgPeriodUserDefinedUtils(cachehelper.getModelobj().getId());
        if (cachehelper.getModelobj().isModelByEB()) {
            Dimension dimension = cachehelper.getDimension(SysDimensionEnum.Year.getNumber());
            String year = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
            Member m = dimension.getMember(0L, year);
            if (m == null) {
                log.info("budget-control-warning-log :  year-not-found: " + year);
                return false;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()), cachehelper, 0L);
            dimension = cachehelper.getDimension(SysDimensionEnum.Period.getNumber());
            String periodNumber = BgPeriodUtils.getPeriodMonth(helper.getCurrentlyMonth());
            m = dimension.getMember(0L, periodNumber);
            if (m == null) {
                // The missing member logged here is the period, although the year value is
                // printed.
                log.info("budget-control-warning-log :  period-not-fofoundunt: " + year);
                return false;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()), cachehelper, 0L);
            // The year total goes into the same Period set as the month, so the product yields one
            // month combination and one year combination per other member set.
            periodNumber = "M_YearTotal";
            m = dimension.getMember(0L, periodNumber);
            if (m == null) {
                log.info("budget-control-warning-log :  period-not-found: " + year);
                return false;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()), cachehelper, 0L);
        } else {
            Dimension dimension = cachehelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
            String periodNumber = BgPeriodUtils.getBgPeriodMonth(helper.getCurrentlyYear(), helper.getCurrentlyMonth());
            // With user-defined periods the month number is derived from the current date and may
            // not exist, which the null check below handles.
            if (utils.isPeriodUserDefine()) {
                periodNumber = utils.getPeriodNumber(BgControlPeriodTypeEnum.MONTH.getIndex(), helper.getTime());
            }
            // 用户自定义期间可能为null
            Member m = dimension.getMember(0L, periodNumber);
            if (m == null) {
                log.info("budget-control-warning-log :  budgetperiod-not-found: " + periodNumber);
                return false;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()), cachehelper, 0L);
            periodNumber = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
            if (utils.isPeriodUserDefine()) {
                periodNumber = utils.getPeriodNumber(BgControlPeriodTypeEnum.YEAR.getIndex(), helper.getTime());
            }
            m = dimension.getMember(0L, periodNumber);
            if (m == null) {
                log.info("budget-control-warning-log :  budgetperiod-not-found: " + periodNumber);
                return false;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()), cachehelper, 0L);
        }
        return true;
    }

    /**
     * Protected so the reference date used for years and periods can be overridden.
     */
    protected Date getCurrentDate(){
        return new Date();
    }

    /**
     * Converts member ids into member numbers under the dimension's number in memberList. The set
     * is created before any lookup, so ids that all fail still leave an empty set, which yields no
     * combinations in calcMembers.
     */
    private void addMember(Map<String, Set<String>> memberList, Dimension dimension, Collection<Long> orgIds, IModelCacheHelper modelcache, Long bussModelId) {
        if (orgIds == null || orgIds.isEmpty() || dimension == null || memberList == null) {
            return;
        }
        Set<String> numbers = memberList.computeIfAbsent(dimension.getNumber(), f -> new HashSet<>(16));
        orgIds.forEach(f -> {
            Member member = modelcache.getMemberByAnyView(bussModelId, dimension.getNumber(), f);
            // Second lookup through the business model's view for this dimension; any exception is
            // ignored and the id is then logged as not found.
            if (member == null) { //按业务模型的维度视图再查找一次
                try{
                    member = modelcache.getMember(dimension.getNumber()
                            , modelcache.getViewByBusModelAndDimNumber(bussModelId, dimension.getNumber())
                            , f);
                } catch (Throwable e){
                }
            }
            if (member != null) {
                numbers.add(member.getNumber());
            } else {
                log.info("budget-control-warning-log : bussmodelid: " + bussModelId);
                log.info("budget-control-warning-log : " + dimension.getNumber() + "-not-found: " + f);
            }
        });
    }

    /**
     * Splits one batch into month and year combinations, queries balances for both and passes them
     * to the scheme rule, which adds warning rows to result and report.
     */
    private void getData(@NotNull DynamicObjectCollection result, @NotNull ControlWarningScheme scheme,
                         @NotNull DynamicObject report, @NotNull List<Map<String, String>> members, Long bussModelId) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // Initial capacities only; a batch may be all month or all year combinations.
        List<Map<String, String>> detail = new ArrayList<>(members.size() / 2), year = new ArrayList<>(members.size() / 2);
        String pNumber = null;
        String yearNumber = null;
        kd.epm.eb.common.model.Member yearMember = null;
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(scheme.getModelId());
        BgPeriodUserDefinedUtils utils = new BgPeriodUserDefinedUtils(scheme.getModelId());
        String yearEnd = null;
        // Year-end period number: month 12 on Period for EB models; for other models month 12 of
        // the current year on budget period, or left null when periods are user defined and
        // computed per member instead.
        if (cache.getModelobj().isModelByEB()) {
            yearEnd = BgPeriodUtils.getPeriodMonth(12);
        } else {
            if (!utils.isPeriodUserDefine()) {
                yearEnd = BgPeriodUtils.getBgPeriodMonth(new CalendarHelper(getCurrentDate()).getCurrentlyYear(), 12);
            }
        }
        for (Map<String, String> member : members) {
            // The budget period is read first, then Period for EB models.
            pNumber = member.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (pNumber == null) {
                pNumber = member.get(SysDimensionEnum.Period.getNumber());
            }
            // Year combinations are queried as their year-end month; yearNumber keeps the last
            // year number seen in the batch, which is then used for all year balances.
            if (ControlWarningRule.checkIsYear(pNumber)) {
                yearNumber = pNumber;
                if (cache.getModelobj().isModelByEB()) {
                    member.put(SysDimensionEnum.Period.getNumber(), yearEnd);
                } else {
                    if (utils.isPeriodUserDefine()) {
                        member.put(SysDimensionEnum.BudgetPeriod.getNumber()
                                , utils.getPeriodNumber(BgControlPeriodTypeEnum.MONTH.getIndex(), utils.parseEndBizTime(pNumber)));
                    } else {
                        member.put(SysDimensionEnum.BudgetPeriod.getNumber(), yearEnd);
                    }
                }
                year.add(member);
            } else {
                detail.add(member);
            }
        }
        // Both queries use the month control setting type; the first covers month combinations,
        // the second the year combinations rewritten to their year-end month.
        Set<String> types = new HashSet<>(1);
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        // bussModelId可为null
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(scheme.getModelId(), detail,
                types, scheme.getRule().isQueryControlSet(), scheme.getRule().isQueryControlSet(), true, bussModelId, false);
        // When month combinations return no balances, the year combinations are never queried and
        // the rule is not called.
        if (balances == null || balances.isEmpty() || scheme.getRule() == null) {
            return;
        }
        types.clear();
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        log.info("queryBalance:" + JSONUtils.toString(year));
        // bussModelId可为null
        Collection<IBudgetBalance> _balances = new BgControlCallerImpl().queryBalance(scheme.getModelId(), year,
                types, scheme.getRule().isQueryControlSet(), scheme.getRule().isQueryControlSet(), true, bussModelId, false);
        // Year balances are relabelled with the year member on both sides of setMember, so
        // warnings show the year rather than the year-end month used for the query.
        if (_balances != null && !_balances.isEmpty() && yearNumber != null) {
            if (cache.getModelobj().isModelByEB()) {
                yearMember = kd.epm.eb.common.model.Member
                        .loadFormCache(cache.getMember(SysDimensionEnum.Period.getNumber(), null, yearNumber));
                yearMember.setDimension(kd.epm.eb.common.model.Dimension
                        .loadFormCache(cache.getDimension(SysDimensionEnum.Period.getNumber())));
            } else {
                yearMember = kd.epm.eb.common.model.Member
                        .loadFormCache(cache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, yearNumber));
                yearMember.setDimension(kd.epm.eb.common.model.Dimension
                        .loadFormCache(cache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber())));
            }
            for (IBudgetBalance balance : _balances) {
                balance.setMember(true, yearMember);
                balance.setMember(false, yearMember);
            }
        }
        // Year balances join the month balances so the rule checks them in one pass.
        if (_balances != null) {
            balances.addAll(_balances);
        }
        //按余额检查预警
        scheme.getRule().checkWarning(result, report, balances);
    }

    //预警通用过滤设定
    @Override
    public List<Map<String, Object>> getCommonFilterColumns() {
        // Filter columns are taken from the warning scheme entity's metadata.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bgc_controlwarnningscheme");
        return getFilterFields(entityType);
    }

    @Override
    public Set<String> getRegistField(String entityNumber) {
        // The same seven fields are returned whatever entityNumber is passed.
        Set<String> registField = Sets.newHashSet("number", "name", "remark", "warnningrule", "warnningmsg", "modifier", "modifydate");
        return registField;
    }
}
