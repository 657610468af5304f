/*
 * Helpers for data release, which turns adjust-decompose rows of a source model into
 * adjust-decompose records for a target model and business model. buildAdjustDecomposeRecord takes
 * mapping maps shaped like those returned by getAllDataMapping (dimension maps keyed by row id)
 * and getAllMemberMapping (member maps keyed by row id). It walks the scheme's dimension mappings
 * to pick one target member per target dimension, calling popularRecord to copy member ids onto
 * the record. sendMessage notifies users through the message center, and getReleaseDetailLog
 * groups logged adjust ids by target model and business model. All methods are static and share no
 * state.
 */
package kd.epm.eb.business.dataupload;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据下达 对应的公共方法
 *
 */
public class DataReleaseUtils {


    /**
     * 获取 维度映射的所有集合
     */
    public static Map<Long, DynamicObject> getAllDataMapping(Long modelId, Long bizModelId) {
        // Takes the dimension ids used by the business model from the model cache. It then loads
        // the dimension-map rows whose source dimension is among them, keyed by row id so that
        // fbasedataid_id lookups in buildAdjustDecomposeRecord can find them.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> dimensionIds = modelCacheHelper.getDimensionListByBusModel(bizModelId).stream().map(BaseCache::getId).collect(Collectors.toSet());
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_datarelease_dimmap", "id,srcdim,tardim,tarmember,maponly,membermap,tarmembertype,memberexclude",
                new QFilter("srcdim", "in", dimensionIds).toArray());
        Map<Long, DynamicObject> mappingMap = new HashMap<>(load.length);
        for (DynamicObject dynamicObject : load) {
            mappingMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return mappingMap;
    }

    /**
     * 按照业务模型条件创建 调整分解数据
     */
    public static AdjustDecomposeRecord buildAdjustDecomposeRecord(IModelCacheHelper srcModelCache, Map<Long, DynamicObject> allDataMapping, Map<Long, DynamicObject> memberMapping,
                                                                   Map<String, String> srcDimensionMap, DynamicObject dynamicObject, DynamicObject decomposeAdjust) {
        // memberMap collects target dimension number to member number. viewJsonMap collects
        // dimension number to view id, but only for leaf members that have a non-zero view.
        AdjustDecomposeRecord record = new AdjustDecomposeRecord();
        Map<String, String> memberMap = new HashMap<>(16);
        Map<String, String> viewJsonMap = new HashMap<>(16);
        //数据下达方案参数获取================================================================================================
        // 目标模型
        long tarModel = dynamicObject.getLong("tarmodel.id");
        // 目标业务模型
        DynamicObject tarBizModel = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("tarbizmodel.id"), "eb_businessmodel");

        // Builds a dimension id to view id map from the target business model's view entries; it
        // serves as the view source for every non-entity dimension.
        DynamicObjectCollection viewentry = tarBizModel.getDynamicObjectCollection("viewentry");
        // 维度视图数据
        Map<Long, Long> dimBaseViewMap = new HashMap<>(16);
        for (DynamicObject dyObject : viewentry) {
            DynamicObject view = dyObject.getDynamicObject("view");
            if (view == null) {
                // 如果为空，则跳过
                continue;
            }
            // Entries without a view are skipped, so those dimensions keep view id 0 below.
            dimBaseViewMap.put(dyObject.getDynamicObject("dimension").getLong("id"), view.getLong("id"));
        }
        // 默认组织视图
        long tarOrgView = dynamicObject.getLong("tarorgview.id");
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModel);
        // 维度映射数据 结构 DynamicObjectCollection
        DynamicObjectCollection dataReleaseMap = dynamicObject.getDynamicObjectCollection("datareleasemap");
        // 遍历数据下达
        for (DynamicObject object : dataReleaseMap) {
            // 维度映射
            DynamicObject mappingObj = allDataMapping.get(object.getLong("fbasedataid_id"));
            if (mappingObj != null) {
                // 源维度ID
                long srcDimId = mappingObj.getLong("srcdim.id");
                // 目标维度ID
                long tarDimId = mappingObj.getLong("tardim.id");
                // A mapping without a target dimension contributes nothing to the record.
                if (IDUtils.isNull(tarDimId)) continue;
                // 目标维度编码
                String tarDimNumber = mappingObj.getString("tardim.number");
                // 目标维度视图
                long tarDimViewId = 0;
                // 1. 如果目标维度为  组织维度 默认组织视图
                if (SysDimensionEnum.Entity.getNumber().equals(tarDimNumber)) {
                    // The entity dimension always uses the scheme's default organisation view and
                    // ignores the business model's view entries.
                    tarDimViewId = tarOrgView;
                    // 2. 否则 从 维度视图中获取视图
                } else {
                    if (dimBaseViewMap.get(tarDimId) != null) {
                        tarDimViewId = dimBaseViewMap.get(tarDimId);
                    }
                }
                // 获取目标模型对应的维度数据
                List<Member> members = tarModelCache.getMembers(tarDimViewId, tarDimNumber);
                // 源维度ID为空 则 直接按照 目标维度成员填充数据
                if (IDUtils.isNull(srcDimId)) {
                    // When there is no source dimension, the fixed target member from tarmember is
                    // used. Only memberMap and the view are filled here; popularRecord is not
                    // called, so no id field on the record is set for this dimension.
                    Optional<Member> first = members.stream().filter(member1 -> member1.getId() == mappingObj.getLong("tarmember.id")).findFirst();
                    if (first.isPresent()) {
                        Member member = first.get();
                        memberMap.put(tarDimNumber, member.getNumber());
                        if (member.isLeaf() && IDUtils.isNotNull(tarDimViewId)) {
                            viewJsonMap.put(tarDimNumber, String.valueOf(tarDimViewId));
                        }
                    }
                    continue;
                }
                // 源维度编码
                String srcDimNumber = mappingObj.getString("srcdim.number");
                // 排除成员
                String memberExclude = mappingObj.getString("memberexclude");
                // 源维度成员编码
                String srcMemberNumber = srcDimensionMap.get(srcDimNumber);
                // 源维度为空,给一个默认成员为无
                if (StringUtils.isEmpty(srcMemberNumber)) {
                    // With no source member for this dimension, the source dimension's "none"
                    // member number is used instead.
                    Dimension srcDimension = srcModelCache.getDimension(srcDimNumber);
                    srcMemberNumber = srcDimension.getNoneNumber();
                }
                // 是否满足不下达成员
                if (StringUtils.isNotEmpty(memberExclude)) {
                    // memberexclude is a comma-separated list of member numbers. For example,
                    // "A,B" with source member "B" returns the record at once, as filled so far.
                    // Model, version, period, member map and details are then never set on it.
                    String[] split = memberExclude.split(",");
                    for (String number : split) {
                        if (Objects.equals(srcMemberNumber, number)) {
                            return record;
                        }
                    }
                }
                // 成员映射
                Long memberMappingId = mappingObj.getLong("membermap.id");
                // When the id is missing from memberMapping, membermap is null and the code goes
                // straight to direct matching by number.
                DynamicObject membermap = memberMapping.get(memberMappingId);
                // 仅成员映射
                boolean mapOnly = mappingObj.getBoolean("maponly");
                String tarMemberNumber = ""; // 目标成员标识符
                if (membermap != null) {
                    // 成员映射分录
                    DynamicObjectCollection membermapentity = membermap.getDynamicObjectCollection("membermapentity");
                    // Disabled entries are skipped. Every enabled entry whose source number
                    // matches is processed, so a later match overwrites an earlier one in
                    // memberMap.
                    for (DynamicObject mapEntry : membermapentity) {
                        // 状态
                        boolean status = mapEntry.getBoolean("state");
                        if (!status) {
                            continue;
                        }
                        // 源成员编码相等时取目标成员
                        if (Objects.equals(mapEntry.getString("srcmembernumber"), srcMemberNumber)) {
                            tarMemberNumber = mapEntry.getString("tarmembernumber");
                            String finalTarMemberNumber = tarMemberNumber;
                            // A mapped target member that is not in the view's member list makes
                            // the whole method return null.
                            Optional<Member> first = members.stream().filter(member1 -> finalTarMemberNumber.equals(member1.getNumber())).findFirst();
                            if (first.isPresent()) {
                                Member member = first.get();
                                if (member.isLeaf() && IDUtils.isNotNull(tarDimViewId)) {
                                    viewJsonMap.put(tarDimNumber, String.valueOf(tarDimViewId));
                                }
                                popularRecord(record, memberMap, member, tarDimNumber);
                            } else {
                                // 找不到则退出
                                return null;
                            }
                        }
                    }
                    // 如果是仅映射
                    if (StringUtils.isEmpty(tarMemberNumber) && mapOnly) {
                        return null;
                    }
                }
                // Direct match runs when there was no member map, or when no entry matched and
                // maponly is off. The target member must have the same number as the source
                // member.
                if (StringUtils.isEmpty(tarMemberNumber)) {
                    // 如果是组织维度
                    if (SysDimensionEnum.Entity.getNumber().equals(tarDimNumber)) {
                        String finalSrcMemberNumber = srcMemberNumber;
                        // For the entity dimension, the source number is looked up only within the
                        // default organisation view's member list.
                        Optional<Member> first = members.stream().filter(member1 -> finalSrcMemberNumber.equals(member1.getNumber())).findFirst();
                        if (first.isPresent()) {
                            Member member = first.get();
                            if (member.isLeaf() && IDUtils.isNotNull(tarDimViewId)) {
                                viewJsonMap.put(tarDimNumber, String.valueOf(tarDimViewId));
                            }
                            popularRecord(record, memberMap, member, tarDimNumber);
                        } else {
                            return null;
                        }
                    } else {
                        // 其他 直接按照成员填充
                        Member member = tarModelCache.getMember(tarDimNumber, tarDimViewId, srcMemberNumber);
                        if (member != null) {
                            if (member.isLeaf() && IDUtils.isNotNull(tarDimViewId)) {
                                viewJsonMap.put(tarDimNumber, String.valueOf(tarDimViewId));
                            }
                            popularRecord(record, memberMap, member, tarDimNumber);
                        } else {
                            // 找不到则退出
                            return null;
                        }
                    }

                }
            }
        }
        // 模型
        record.setModelId(tarModel);
        // 业务模型
        record.setBusinessModelId(dynamicObject.getLong("tarbizmodel.id"));
        // 数据下达 方案中的版本 和 数据类型
        record.setVersionId(dynamicObject.getLong("receiveversion.id"));
        // Version and data type always come from the scheme's receive settings and overwrite
        // anything a mapping put in memberMap for those dimensions.
        memberMap.put(SysDimensionEnum.Version.getNumber(), dynamicObject.getString("receiveversion.number"));
        // 数据类型
        record.setDataTypeId(dynamicObject.getLong("receivedatatype.id"));
        memberMap.put(SysDimensionEnum.DataType.getNumber(), dynamicObject.getString("receivedatatype.number"));
        // Budget period and audit trail take the source member numbers from srcDimensionMap,
        // looked up in the target model with no view. They override any id or number set for these
        // dimensions by the mapping loop.
        Member budgetMember = tarModelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, srcDimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetMember.getNumber());
        record.setBudgetPeriodId(budgetMember.getId());
        Member auditTrailMember
                = tarModelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, srcDimensionMap.get(SysDimensionEnum.AuditTrail.getNumber()));
        memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailMember.getNumber());
        record.setAuditTrailId(auditTrailMember.getId());
        record.setMemberMap(memberMap);

        // The single detail copies the trial amounts, status and explanation from the source
        // adjust row, and links back to it through entryid.
        AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
        // 类型
        adjustDecomposeDetail.setType(decomposeAdjust.getInt("type"));
        //待分试算
        adjustDecomposeDetail.setPendingTrial(decomposeAdjust.get("pendingtrial"));
        //调整试算
        adjustDecomposeDetail.setAdjustTrial(decomposeAdjust.getBigDecimal("adjusttrial"));
        //修订试算
        adjustDecomposeDetail.setFixTrial(decomposeAdjust.get("fixtrial"));
        //源调整id
        adjustDecomposeDetail.setSourceAdjustId(decomposeAdjust.getLong("entryid"));
        //调整说明
        adjustDecomposeDetail.setAdjustExplain(decomposeAdjust.getString("adjustexplain"));
        //调整状态
        adjustDecomposeDetail.setStatus(decomposeAdjust.getInt("status"));
        // 维度视图json
        adjustDecomposeDetail.setViewMap(viewJsonMap);
        // 源模型id
        adjustDecomposeDetail.setSourceModelId(srcModelCache.getModelobj().getId());
        // 组织维度视图
        adjustDecomposeDetail.setEntityViewId(tarOrgView);
        // 上传状态
        adjustDecomposeDetail.setUploadStatus("0");
        // Each record that gets this far carries exactly one detail.
        record.setDetails(Collections.singletonList(adjustDecomposeDetail));
        return record;
    }


    /**
     * 处理公共维度 (组织维度,科目及数据集,预算期间,审计追踪,币种)
     */
    public static void popularRecord(AdjustDecomposeRecord record, Map<String, String> memberMap, Member member, String tarDimNumber) {
        // Dimension numbers unknown to SysDimensionEnum only update memberMap. Entity, account,
        // budget period, audit trail and currency also set the matching record id; an account
        // additionally sets the data set id from the member. Other known system dimensions fall
        // through to the memberMap line only.
        SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(tarDimNumber);
        if (enumByNumber == null) {
            memberMap.put(tarDimNumber, member.getNumber());
            return;
        }
        if (SysDimensionEnum.Entity.getNumber().equals(tarDimNumber)) {
            record.setEntityId(member.getId());
        } else if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)) {
            record.setDataSetId(member.getDatasetId());
            record.setAccountId(member.getId());
        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(tarDimNumber)) {
            record.setBudgetPeriodId(member.getId());
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(tarDimNumber)) {
            record.setAuditTrailId(member.getId());
        } else if (SysDimensionEnum.Currency.getNumber().equals(tarDimNumber)) {
            record.setCurrencyId(member.getId());
        }
        memberMap.put(tarDimNumber, member.getNumber());
    }


    /**
     * 发送站内信
     *
     * @param msgReceivers 接收人
     * @param srcModelName 源模型名称
     * @param tarModelName 目标模型名称
     */
    public static void sendMessage(String msgReceivers, String srcModelName, String tarModelName) {
        ILocaleString title = new LocaleString();
        title.setLocaleValue(ResManager.loadKDString("数据下达消息提醒", "BgTaskTransferSettingPlugin_6", "epm-eb-formplugin"));
        ILocaleString content = new LocaleString();
        // %1 is filled with the target model name and %2 with the source model name, in that
        // order.
        content.setLocaleValue(ResManager.loadResFormat("%1体系接到%2体系下达的调整记录，请及时分解。", "", "epm-eb-formplugin", tarModelName, srcModelName));
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("数据下达", "DecomposeSchemeListPlugin_47", "epm-eb-formplugin"));

        // msgReceivers must be comma-separated numeric user ids. Any empty or non-numeric part
        // makes Long.parseLong throw before anything is sent.
        String[] split = msgReceivers.split(",");
        List<Long> userIds = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        //设置接收人id
        messageInfo.setUserIds(userIds);
        // The sender is the current user and the send time is the current clock time.
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 获取执行日志数据
     *
     * @param releaseSchemeId 下达方案id
     * @param decomposeAdjusts 调整分解数据
     * @param status 日志状态
     */
    public static Map<String, Set<Long>> getReleaseDetailLog(long releaseSchemeId, List<DynamicObject> decomposeAdjusts, String status) {
        // The three filters are combined with AND: same scheme, one of the given adjust ids, and
        // the given status.
        Map<String, Set<Long>> detailLogMap = new HashMap<>(16);
        // 方案集合
        QFilter releaseSchemeFilter = new QFilter("datareleaselog.releasescheme", "=", releaseSchemeId);
        // 获取调整分解的id集合
        QFilter adjustDecomposeFilter = new QFilter("adjustdecompose", "in", decomposeAdjusts.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet()));
        // 按状态过滤
        QFilter statusFilter = new QFilter("status", "=", status);
        // 所有执行日志
        DynamicObjectCollection detailLogs = QueryServiceHelper.query("eb_datarelease_detail_log", "adjustdecompose,tarmodel,tarbizmodel", new QFilter[]{releaseSchemeFilter, adjustDecomposeFilter, statusFilter});
        // 拼装数据转换
        for (DynamicObject detailLog : detailLogs) {
            // The key joins the target model id and business model id with "_". For example,
            // tarmodel 10 and tarbizmodel 20 give "10_20", and each set holds adjust ids without
            // duplicates.
            String key = detailLog.getLong("tarmodel") + "_" + detailLog.getLong("tarbizmodel");
            Set<Long> strings = detailLogMap.computeIfAbsent(key, v -> new HashSet<>(16));
            strings.add(detailLog.getLong("adjustdecompose"));
        }
        return detailLogMap;
    }

    public static Map<Long, DynamicObject> getAllMemberMapping(long modelId) {

        // Loads only enabled member maps whose source model is modelId. Only the entry fields that
        // buildAdjustDecomposeRecord reads are loaded, and the result is keyed by map id to match
        // its membermap.id lookup.
        QFilter qFilter = new QFilter("srcmodel", "=", modelId).and("status", "=", true);
        DynamicObject[] eb_dim_membermaps = BusinessDataServiceHelper.load("eb_dim_membermap", "id,membermapentity.srcmembernumber,membermapentity.tarmembernumber" +
                ",membermapentity.state", qFilter.toArray());
        Map<Long, DynamicObject> memberMapping = new HashMap<>(eb_dim_membermaps.length);
        for (DynamicObject eb_dim_membermap : eb_dim_membermaps) {
            memberMapping.put(eb_dim_membermap.getLong("id"), eb_dim_membermap);
        }
        return memberMapping;
    }

}
