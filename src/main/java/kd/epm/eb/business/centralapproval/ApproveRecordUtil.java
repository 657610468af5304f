/*
 * Records and reads the adjustments made while a central approval bill is being approved, and
 * gathers the approval history records that apply to a bill. On save, each changed row becomes one
 * adjust record holding its dimension members as "dimNumber!memberId" strings in numbered slots
 * dim1, dim2 and so on. Each changed column becomes an entry with its before and after values and
 * a hash of its member combination. New rows can also be appended to the approval bill, and both
 * writes share one transaction. Readers rebuild the same slot numbering from the dataset's
 * dimension order to filter stored records by row members or by bill number. The approval-history
 * side widens a bill number into its report chain, parent and child bills, then narrows that set
 * by the rejected data rows and by each bill's configured match members before loading the
 * records.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.AppRecordColType;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveRecord;
import kd.epm.eb.common.centralapproval.ApproveRecordEntry;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.RecordSearchEntry;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

public class ApproveRecordUtil {

    /**
     * Single shared instance. The class keeps no per-call state in fields, only this instance and
     * the logger, so every caller can use it.
     */
    private static final ApproveRecordUtil instance = new ApproveRecordUtil();

    /**
     * Returns the shared instance created when the class loads.
     */
    public static ApproveRecordUtil getInstance() {
        return instance;
    }

    /**
     * Logger for the bill-number sets traced during approval-record lookup.
     */
    private static final Log log = LogFactory.getLog(ApproveRecordUtil.class);

    /**
     * 保存调整记录到中央部门审批单
     *
     * @param hideDimMap  隐藏维度信息(多模板存在不同的隐藏维度，需要单独处理)
     * @param colDimMap   列的维度信息(存在行列混合模板,需要单独处理)
     * @param billNumber 审批单编码
     * @param adjustType 调整类型
     */
    public void saveAdjustRecord(List<AuditRecordObj> recordList, Map<Long, Map<String, Long>> hideDimMap, Map<String,
            Map<String, Long>> colDimMap, Set<String> approvePlans, Set<Long> centralSchemes, Long modelId, String billNumber, String adjustType, String rejectBillNo, String nodeNumber, String nodeName) {
        // A null or empty batch returns before the approval bill is loaded, so an empty bill
        // number is not checked in that case.
        if (recordList == null || recordList.size() == 0) {
            return;
        }
        // May be null when no bill matches the number and model. The row loop then adds no entries
        // and the bill save below is skipped, but the adjust records are still written.
        ApproveBill approve = getApproveBill(billNumber, modelId);
        List<AppAdjustRecord> records = new ArrayList<>(16);
        // All records in the batch share the same plan and scheme strings, for example plans
        // {"P1","P2"} give "P1,P2"; the order follows the set's iteration order.
        String curPlan = String.join(",", approvePlans);
        String curScheme = centralSchemes.stream().map(String::valueOf).collect(Collectors.joining(","));
        // User and timestamp are taken once so that every record and every new bill entry in this
        // batch carries the same approver and time.
        long usrId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        // The model cache supplies the dimensions, views and members that fillRecordInfo needs to
        // turn member ids into numbers and hashes.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Each row yields exactly one record. A row missing a member in the cache throws from
        // fillRecordInfo here, before any transaction is opened, so nothing is written.
        for (AuditRecordObj row : recordList) {
            // 1、将新增行的主体信息添加到审批单
            addNewRowToApproveBill(approve, row, usrId, time);
            // 2、审批调整记录信息转化
            AppAdjustRecord record = new AppAdjustRecord(billNumber, modelId, curPlan, curScheme, adjustType, rejectBillNo);
            record.setNodeName(nodeName);
            record.setNodeNumber(nodeNumber);
            // This call also changes the row itself: hidden members are merged into its row
            // dimension map, and its change infos receive member lists and hashes.
            fillRecordInfo(record, row, hideDimMap, colDimMap, modelCacheHelper, usrId, time);
            records.add(record);
        }
        // Adjust records and the approval bill are written inside one required transaction, so the
        // new bill entries and the records are committed or rolled back together.
        try (TXHandle tx = TX.required("insertAdjustRecord")){
            try {
                if (records.size() == 0) {
                    return;
                }
                // Records are written before the bill. If the bill save fails, the rollback below
                // also discards the records already saved.
                saveAdjRecords(records);
                // The bill now holds the entries appended in the row loop, which exist only in
                // memory until this save.
                if (approve != null) {
                    ApproveBillUtil.getInstance().save(Collections.singletonList(approve));
                }
            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing, so the outer handle closes
                // without committing. Only the original message is carried into the localized
                // error.
                tx.markRollback();
                throw new KDBizException(ResManager.loadResFormat("保存审批调整记录失败：%1", "CentralAppBillService_9", "epm-eb-business", e.getMessage()));
            }
        }
    }

    /**
     * Maps each AppAdjustRecord onto a new eb_centralappadjrecord object and saves them all in one
     * call.
     */
    private void saveAdjRecords(List<AppAdjustRecord> recordInfos) {
        List<DynamicObject> records = new ArrayList<>(16);
        for (AppAdjustRecord recordInfo : recordInfos) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_centralappadjrecord");
            record.set("approvebillno", recordInfo.getApproveBill());
            record.set("model", recordInfo.getModel());
            record.set("template", recordInfo.getTemplate());
            List<String> dimMembers = recordInfo.getDimMembers();
            // Slots are numbered from 1 in list order, which is dataset dimension order with
            // absent dimensions skipped. For example, a list ["A!5","C!9"] fills dim1 and dim2
            // even when dimension B comes between them.
            for (int i = 0; i < dimMembers.size(); i++) {
                record.set("dim" + (i + 1), dimMembers.get(i));
            }
            record.set("approveplans", recordInfo.getCurPlans());
            record.set("centralschemes", recordInfo.getCurCentralScheme());
            record.set("approver", recordInfo.getApprover());
            record.set("org", recordInfo.getOrg());
            record.set("approvedate", recordInfo.getApproveTime());
            record.set("adjusttype", recordInfo.getAdjustType());
            String rejectBillNo = recordInfo.getRejectBillNo();
            // A null or empty reject bill number is stored as the empty string.
            record.set("rejectbillno", StringUtils.isEmpty(rejectBillNo) ? "" : rejectBillNo);
            record.set("nodenumber", recordInfo.getNodeNumber());
            record.set("nodename", recordInfo.getNodeName());
            DynamicObjectCollection entryEntity = record.getDynamicObjectCollection("entryentity");
            // Each changed column becomes one row of the entry collection.
            fillRecordEntityData(entryEntity, recordInfo.getColDataInfos());
            records.add(record);
        }
        // All records of the batch are persisted by a single save call inside the caller's
        // transaction.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * A null column list leaves the entry collection empty rather than failing.
     */
    private void fillRecordEntityData(DynamicObjectCollection entryEntity, List<AdjustRecordColInfo> colDataInfos) {
        if (colDataInfos == null) {
            return;
        }
        for (AdjustRecordColInfo colDataInfo : colDataInfos) {
            DynamicObject entry = entryEntity.addNew();
            entry.set("colkey", colDataInfo.getKey());
            // The enum's value is stored; createColDataInfos turns it back into the type with
            // AppRecordColType.getTypeByValue.
            entry.set("coltype", colDataInfo.getType().getValue());
            // Column members are joined with ";", for example ["A!5","B!7"] becomes "A!5;B!7".
            // This field is not read back by createColDataInfos.
            entry.set("dimrange", String.join(";", colDataInfo.getDimMembers()));
            // Null before or after values are stored as empty strings; other values are kept in
            // their toString form.
            entry.set("preadjust", colDataInfo.getPreAdjust() == null ? "" :colDataInfo.getPreAdjust().toString());
            entry.set("afteradjust", colDataInfo.getAfterAdjust() == null ? "" : colDataInfo.getAfterAdjust().toString());
            // The member-combination hash is stored as decimal text, for example -1234 as "-1234",
            // and read back with Integer.parseInt.
            entry.set("dimrangehash", String.valueOf(colDataInfo.getMemberHashCode()));
        }
    }

    /**
     * Fills one record from one row. It sets the template, turns the row's member ids into slot
     * strings, and hashes each changed column's member combination so that later reads can match
     * columns to cells. Approver, the approver's main organization and the time come from the
     * caller's batch values.
     */
    private void fillRecordInfo(AppAdjustRecord record, AuditRecordObj row,
                                Map<Long, Map<String, Long>> hideDimMap, Map<String, Map<String, Long>> colDimMap, IModelCacheHelper modelCacheHelper,
                                Long usrId, Date time) {
        // 模板设置到审批调整记录
        Long templateId = row.getTemplateId();
        record.setTemplate(templateId);
        // 设置维度组成员信息到审批调整记录
        Long dataSetId = row.getDataSetId();
        // View ids per dimension number are needed so that each member is looked up in the view
        // the dataset uses.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dataSetId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        Map<String, Long> rowDimGroup = row.getRowDimGroup();
        // Merging the template's hidden dimension members into the row map means hidden dimensions
        // also take dim slots in the stored record.
        rowDimGroup.putAll(hideDimMap.get(templateId));
        // dimRange collects dimension number to member number for the row. Each column works on
        // its own copy, so its hash covers the row members plus that column's dimensions only.
        Map<String, String> dimRange = new HashMap<>(16);
        // Fills dimRange with dimension number to member number and returns the "number!id" list,
        // in dataset dimension order.
        List<String> dimMembers = dealDimGroup(dimensionList, dimRange, rowDimGroup, modelCacheHelper, dimViewMap);
        record.setDimMembers(dimMembers);
        // 设置变化的列信息
        List<AdjustRecordColInfo> changeDataInfos = row.getChangeDataInfos();
        for (AdjustRecordColInfo changeDataInfo : changeDataInfos) {
            AppRecordColType type = changeDataInfo.getType();
            // Each column starts from a fresh copy of the row's ranges, so one measure column's
            // dimensions never leak into the next column's hash.
            Map<String, String> colDimRange = new HashMap<>(dimRange);
            // 维度维度组合hashcode
            if (AppRecordColType.MEASURE == type) {
                String key = changeDataInfo.getKey();
                Map<String, Long> colDimGroup = colDimMap.get(key);
                List<String> members = dealDimGroup(dimensionList, colDimRange, colDimGroup, modelCacheHelper, dimViewMap);
                changeDataInfo.setDimMembers(members);
            }
            // The key is built from the number-to-number map ordered by the dataset's dimensions,
            // so the same members always give the same hash for this dataset.
            MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(colDimRange, dimensionList);
            int hashCode = membersKey.hashCode();
            changeDataInfo.setMemberHashCode(hashCode);
        }
        record.setColDataInfos(changeDataInfos);
        // 审批人
        record.setApprover(usrId);
        // The organization recorded is the approver's main organization as returned by
        // UserServiceHelper, not the row's entity.
        long org = UserServiceHelper.getUserMainOrgId(usrId);
        record.setOrg(org);
        // 审批时间
        record.setApproveTime(time);
    }

    /**
     * Walks the dataset dimensions in order and keeps only those present in dimGroup. Each kept
     * dimension writes its member number into dimRange and adds "number!id" to the returned list.
     * For example, dimension X with id 42 whose member number is M42 gives X→M42 in dimRange and
     * "X!42" in the list.
     */
    private List<String> dealDimGroup(List<Dimension> dimensionList, Map<String, String> dimRange, Map<String, Long> dimGroup,
                                      IModelCacheHelper modelCacheHelper, Map<String, Long> dimViewMap) {
        List<String> dimMembers = new ArrayList<>(16);
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            Long memberId = dimGroup.get(number);
            // Dimensions missing from the group are skipped and take no place in the list, so slot
            // numbers count only the dimensions present.
            if (memberId == null) {
                continue;
            }
            Member member = modelCacheHelper.getMember(number, dimViewMap.get(number), memberId);
            // A member id that is not in the dimension's view stops the whole save with an error
            // naming the dimension and id.
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("保存审批调整记录失败，维度%1的成员%2不存在。", "ApproveRecordUtil_0", "epm-eb-business",
                        number, memberId));
            }
            dimRange.put(number, member.getNumber());
            dimMembers.add(number + "!" + memberId);
        }
        return dimMembers;
    }

    /**
     * 在调整保存单据时,将新保存的行信息添加到审批单
     */
    public void addNewRowToApproveBill(ApproveBill approveBill, AuditRecordObj row, long usrId, Date time) {
        if (approveBill == null || !row.isNew()) {
            return;
        }

        List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
        ApproveBillEntry billEntry = new ApproveBillEntry();
        // "0" for both report bill number and type marks the entry as created here rather than by
        // a report. getAllApproveRecord later drops "0" from its bill-number set.
        billEntry.setReportBillNo("0");
        billEntry.setReportType("0");
        billEntry.setTemplate(row.getTemplateId());

        Map<String, Long> dimGroup = row.getRowDimGroup();
        // A row without a dimension group adds nothing, even though the entry object was already
        // created.
        if (dimGroup == null) {
            return;
        }
        // The row must carry an entity member, because the value is unboxed to a primitive long.
        long entity = dimGroup.get(SysDimensionEnum.Entity.getNumber());
        billEntry.setEntity(entity);
        // Entity 0 skips the central-entity search, so the entry keeps its default central entity.
        if (entity != 0) {
            Set<Long> centralEntities = approveBillEntries.stream()
                    .map(ApproveBillEntry::getCentralEntity)
                    .collect(Collectors.toSet());
            // The search is skipped only when every existing entry has central entity 0. An empty
            // entry list gives an empty set, so the loop runs zero times and the entry keeps its
            // default.
            if (centralEntities.size() != 1 || !centralEntities.contains(0L)) {
                // Picks the first central entity whose full detail range contains the row's
                // entity. For example, with central entities {100, 200} and entity 150 inside
                // 200's range, the entry gets 200. If no range matches, the default stays.
                for (Long centralEntity : centralEntities) {
                    Set<Long> entities = CentralAppBillService.getInstance()
                            .getEntities(centralEntity, 0L, approveBill.getModel(), RangeEnum.ALL_DETAIL.getIndex());
                    if (entities.contains(entity)) {
                        billEntry.setCentralEntity(centralEntity);
                        break;
                    }
                }
            }
        }
        // 上报人
        billEntry.setReporter(usrId);
        // 上报时间
        billEntry.setReportDate(time);
        // The entry is added to the bill's own list, so the caller's ApproveBill now holds it.
        approveBillEntries.add(billEntry);
    }

    /**
     * Looks up the bill by number within the model. An empty number is rejected with an error,
     * while an unknown number yields whatever the bill helper returns for no match.
     */
    private ApproveBill getApproveBill(String billNo, Long modelId) {
        if (StringUtils.isEmpty(billNo)) {
            throw new KDBizException(ResManager.loadKDString("审批单据编码为空。", "ApproveRecordUtil_1", "epm-eb-business"));
        }
        QFilter qFilter = new QFilter("billno", "=", billNo);
        qFilter.and(new QFilter("model", "=", modelId));
        return ApproveBillUtil.getInstance().getApproveBill(qFilter);
    }

    /**
     * 根据模型id,审批单据编码,审批模板,审批维度信息从数据库中查询审批调整记录
     */
    public List<AppAdjustRecord> getAppAdjustRecords(QFilter qFilter) {
        List<AppAdjustRecord> recordToSave = new ArrayList<>(16);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralappadjrecord", null);
        if (idList == null || idList.size() == 0) {
            return recordToSave;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(idList.toArray(),
                ORM.create().getDataEntityType("eb_centralappadjrecord"));
        if (records == null || records.length == 0) {
            return recordToSave;
        }
        for (DynamicObject record : records) {
            recordToSave.add(createAppAdjustRecord(record));
        }
        return recordToSave;
    }

    /**
     * Does the same id lookup, load and conversion as getAppAdjustRecords(QFilter), and it is the
     * one the billnos-list search calls.
     */
    public List<AppAdjustRecord> getAppAdjustRecordNew(QFilter qFilter) {
        List<AppAdjustRecord> recordToSave = new ArrayList<>(16);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralappadjrecord", null);
        if (idList == null || idList.size() == 0) {
            return recordToSave;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(idList.toArray(),
                ORM.create().getDataEntityType("eb_centralappadjrecord"));
        if (records == null || records.length == 0) {
            return recordToSave;
        }
        for (DynamicObject record : records) {
            recordToSave.add(createAppAdjustRecord(record));
        }
        return recordToSave;
    }

    /**
     * Rebuilds an AppAdjustRecord from a stored object. The dim slots come back as a map from
     * dimension number to member id, not as the ordered list they were saved from.
     */
    private AppAdjustRecord createAppAdjustRecord(DynamicObject record) {
        String billNo = record.getString("approvebillno");
        Long model = record.getLong("model.id");
        AppAdjustRecord appAdjustRecord = new AppAdjustRecord(billNo, model);
        appAdjustRecord.setTemplate(record.getLong("template.id"));

        Map<String, Long> dimMemberMap = new HashMap<>(16);
        // Reads slots dim1 through dim18; empty slots are skipped.
        for (int i = 1; i < 19; i++) {
            String dimMem = record.getString("dim" + i);
            if (!StringUtils.isEmpty(dimMem)) {
                // Each slot splits at "!" into dimension number and member id, for example
                // "X!1001" becomes X→1001.
                String[] split = dimMem.split("!");
                dimMemberMap.put(split[0], IDUtils.toLong(split[1]));
            }
        }
        appAdjustRecord.setDimMemberMap(dimMemberMap);
        appAdjustRecord.setCurPlans(record.getString("approveplans"));
        appAdjustRecord.setCurCentralScheme(record.getString("centralschemes"));
        appAdjustRecord.setApprover(record.getLong("approver.id"));
        appAdjustRecord.setOrg(record.getLong("org.id"));
        appAdjustRecord.setApproveTime(record.getDate("approvedate"));
        appAdjustRecord.setAdjustType(record.getString("adjusttype"));
        appAdjustRecord.setRejectBillNo(record.getString("rejectbillno"));
        appAdjustRecord.setNodeName(record.getString("nodename"));
        appAdjustRecord.setNodeNumber(record.getString("nodenumber"));
        DynamicObjectCollection entryEntity = record.getDynamicObjectCollection("entryentity");
        // Column entries come back with key, type, values, hash and entry id, but not the joined
        // dimrange.
        appAdjustRecord.setColDataInfos(createColDataInfos(entryEntity));
        return appAdjustRecord;
    }

    /**
     * Builds one column info per stored entry row and keeps each row's primary key as pkId, so
     * callers can tell which entry a value came from.
     */
    private List<AdjustRecordColInfo> createColDataInfos(DynamicObjectCollection entryEntity) {
        List<AdjustRecordColInfo> colInfos = new ArrayList<>(16);
        for (DynamicObject entry : entryEntity) {
            AdjustRecordColInfo colInfo = new AdjustRecordColInfo();
            colInfo.setKey(entry.getString("colkey"));
            colInfo.setType(AppRecordColType.getTypeByValue(entry.getString("coltype")));
            colInfo.setPreAdjust(entry.getString("preadjust"));
            colInfo.setAfterAdjust(entry.getString("afteradjust"));
            // Parses the decimal hash written by fillRecordEntityData; it has to stay an int-sized
            // number.
            colInfo.setMemberHashCode(Integer.parseInt(entry.getString("dimrangehash")));
            colInfo.setPkId(entry.getLong("id"));
            colInfos.add(colInfo);
        }
        return colInfos;
    }

    /**
     * Finds adjust records for a template whose dim slots hold any of the given members for each
     * dimension. Slot positions are rebuilt from the dataset's dimension order, with hidden
     * dimensions resolved from the template's cached data and the report variables.
     */
    public List<AppAdjustRecord> getAppAdjustRecords(Map<String, Set<Long>> memberMap, Long templateId, Long dataSetId,Long modelId,
                                                     Map<String, Map<String, String>> varInfo) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("template", "=", templateId));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        // The template's cachedata_tag holds what getHiddenDimMemMap needs to tell which
        // dimensions are hidden in this template.
        DynamicObject template = QueryServiceHelper.queryOne("eb_applytemplate", "cachedata_tag",
                new QFilter[]{new QFilter("id", "=", templateId)});
        Map<String, Long> hiddenDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemMap(template.getString("cachedata_tag"), dataSetId, modelCacheHelper, varInfo);
        int index = 1;
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            // A hidden dimension consumes a slot number without adding a condition, because saved
            // records also store hidden members in their slots.
            if (hiddenDimMemMap.containsKey(number)) {
                index++;
                continue;
            }
            Set<Long> members = memberMap.get(number);
            // Dimensions with no requested members add no condition and do not advance the slot
            // number.
            if (members == null || members.size() == 0) {
                continue;
            }
            Set<String> dimMembers = new HashSet<>(16);
            // Requested ids are written in the stored "number!id" form. For example, X with {1,2}
            // at the third counted position adds dim3 in {"X!1","X!2"}.
            members.forEach(e -> dimMembers.add(number + "!" + e));
            String field = "dim" + index;
            qFilter.and(new QFilter(field, "in", dimMembers));
            index++;
        }
        return getAppAdjustRecords(qFilter);
    }

    /**
     * Two search modes. The Adjust type matches records of the entry's template by its row member
     * numbers, and any other type matches by the entry's approval bill number. Both are limited to
     * the entry's model.
     */
    public List<AppAdjustRecord> getAppAdjustRecords(RecordSearchEntry recordSearchEntry) {
        Long model = recordSearchEntry.getModel();
        Long template = recordSearchEntry.getTemplate();
        QFilter qFilter = new QFilter("model", "=", model);
        AdjustShowTypeEnum type = recordSearchEntry.getType();
        // 产生调整按行维度检索
        if (AdjustShowTypeEnum.Adjust == type) {
            Long dataSetId = recordSearchEntry.getDataSetId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);

            // Report variables for the scheme, year, version and data type are needed to resolve
            // the template's hidden dimension members.
            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(model, recordSearchEntry.getReportSchemeId(),
                    recordSearchEntry.getYearId(), recordSearchEntry.getVersionId(), recordSearchEntry.getDataTypeId());
            Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);

            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
            Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataSetId);
            Map<String, String> rowDimMembers = recordSearchEntry.getRowDimMembers();
            // The row-dimension filter already contains the template condition, so it is only
            // added here.
            QFilter qFilter1 = getQFilterByRowDims(dimensionList, viewIds, rowDimMembers, modelCacheHelper,template, varInfo);
            qFilter.and(qFilter1);
            // 按照审批单号检索
        } else {
            qFilter.and(new QFilter("approvebillno", "=", recordSearchEntry.getBillNo()));
            log.info("getRecords: " + qFilter.toString());
        }
        return getAppAdjustRecords(qFilter);
    }

    /**
     * Same two modes as getAppAdjustRecords(RecordSearchEntry), but the bill-number mode matches
     * any bill number in the given list instead of the entry's own.
     */
    public List<AppAdjustRecord> getAppAdjustRecordNew(RecordSearchEntry recordSearchEntry,List<String> billnos) {

        Long model = recordSearchEntry.getModel();
        Long template = recordSearchEntry.getTemplate();
        QFilter qFilter = new QFilter("model", "=", model);
        AdjustShowTypeEnum type = recordSearchEntry.getType();
        // 产生调整按行维度检索
        if (AdjustShowTypeEnum.Adjust == type) {
            Long dataSetId = recordSearchEntry.getDataSetId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);

            SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(model, recordSearchEntry.getReportSchemeId(),
                    recordSearchEntry.getYearId(), recordSearchEntry.getVersionId(), recordSearchEntry.getDataTypeId());
            Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(schemeAssignDimGroup);

            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
            Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(dataSetId);
            Map<String, String> rowDimMembers = recordSearchEntry.getRowDimMembers();
            QFilter qFilter1 = getQFilterByRowDims(dimensionList, viewIds, rowDimMembers, modelCacheHelper,template, varInfo);
            qFilter.and(qFilter1);
            // 按照审批单号检索
        } else {
            qFilter.and(new QFilter("approvebillno", "in", billnos));
            log.info("getRecords: " + qFilter.toString());
        }
        return getAppAdjustRecordNew(qFilter);
    }

    /**
     * Builds a filter on the template plus one equality per row dimension member, in the slot
     * numbering used when records are saved. Member numbers are resolved to ids in the dataset's
     * view first.
     */
    private QFilter getQFilterByRowDims(List<Dimension> dimensionList, Map<String, Long> viewIds, Map<String, String> rowDimMembers, IModelCacheHelper modelCacheHelper, Long templateId,Map<String, Map<String, String>> varInfo) {
        QFilter qFilter = new QFilter("template", "=", templateId);
        DynamicObject template = QueryServiceHelper.queryOne("eb_applytemplate", "cachedata_tag",
                new QFilter[]{new QFilter("id", "=", templateId)});
        // This overload resolves hidden members using the view map rather than a dataset id.
        Map<String, Long> hiddenDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemMap(template.getString("cachedata_tag"), viewIds, modelCacheHelper, varInfo);
        int index = 1;
        for (Dimension dimension : dimensionList) {
            String number = dimension.getNumber();
            // Hidden dimensions advance the slot number with no condition, matching the writer,
            // which stores them in slots too.
            if (hiddenDimMemMap.containsKey(number)) {
                index++;
                continue;
            }
            String memberNumber = rowDimMembers.get(number);
            // Row dimensions without a member number add no condition and keep the slot number
            // where it is.
            if (StringUtils.isNotEmpty(memberNumber)) {
                Member member = modelCacheHelper.getMember(number, viewIds.get(number), memberNumber);
                // An unknown member number stops the search with an error naming the dimension and
                // number.
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("未获取到%1维度的%2成员。", "ApproveRecordUtil_2", "epm-eb-business",
                            number, memberNumber));
                }
                // For example, member number M42 of dimension X with id 42 at the second counted
                // position adds dim2 = "X!42".
                String dimMember = number + "!" + member.getId();
                String field = "dim" + index;
                qFilter.and(new QFilter(field, "=", dimMember));
                index++;
            }
        }
        return qFilter;
    }

    /**
     * Loads the single approval record for a bill number. Null is returned when none exists.
     */
    public ApproveRecord getApproveRecord(String billNo) {
        QFilter qFilter = new QFilter("approvebillno", "=", billNo);
        Object pkId = CentralAppBillService.getInstance().getIdSingle(qFilter, "eb_centralapprecord");
        if (pkId == null) {
            return null;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(pkId, "eb_centralapprecord");
        return createApproveRecord(record);
    }

    /**
     * Loads the approval records of the bill and of every bill in its report chain. An empty set
     * is returned when none exist.
     */
    public Set<ApproveRecord> getApproveRecord(String billNo, Long modelId) {
        Set<ApproveRecord> records = new HashSet<>(16);
        Set<String> billNos = new HashSet<>(16);
        CentralAppBillService instance = CentralAppBillService.getInstance();
        CentralAppChain centralAppChain = instance.getCentralAppChainByBills(billNo, modelId);
        billNos.addAll(instance.getCentralAppChainsBillSet(centralAppChain));
        billNos.add(billNo);
        Map<String, ApproveRecord> approveRecords = getApproveRecords(billNos);
        if (approveRecords == null || approveRecords.size() == 0) {
            return records;
        }
        records.addAll(approveRecords.values());
        return records;
    }

    /**
     * Works out which bills' approval records apply to this bill and returns those records. It
     * gathers the report chain, the report bill numbers, the parent's chain for a child bill and
     * the non-cancelled child bills. It then drops cancelled bills, narrows the set by matching
     * each rejected row to bills and finally by each sub-bill's configured match members. The
     * caller's billNos set is changed in place.
     */
    public Set<ApproveRecord> getAllApproveRecord(String billNo, Long modelId, List<Map<String, String>> rejectDataList,
            IModelCacheHelper modelCacheHelper, Set<String> billNos, EntryTemplateConfig entryTemplateConfig) {

        CentralAppBillService instance = CentralAppBillService.getInstance();
        Set<ApproveRecord> records = new HashSet<>(16);
        //中央审批单据
        QFilter qFilter = new QFilter("billno", "=", billNo);
        qFilter.and(new QFilter("model", "=", modelId));
        ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(qFilter);
        // An unknown bill gives an empty result before any chain lookups.
        if (approveBill == null) {
            return records;
        }
        //本次上报编码
        Long parentId = approveBill.getParentId();
        Set<String> reportBills = new HashSet<>(16);
        // Report bill numbers of the bill's entries join the set. Entries added by
        // addNewRowToApproveBill contribute "0", which is removed further down.
        approveBill.getApproveBillEntries().forEach(s -> reportBills.add(s.getReportBillNo()));
        // 中央审批上报链编码
        String mainBillno = "";
        // A positive parent id marks a child bill, so the chain and report numbers are taken from
        // the parent bill instead of this one.
        if (parentId != null && parentId > 0) {
            //微反馈或被微反馈过的中央审批单据
            DynamicObject mainbill = BusinessDataServiceHelper.loadSingleFromCache(parentId, "eb_centralappbill");
            if (mainbill != null) {
                mainBillno = mainbill.getString("billno");
                //查询主单上报链所有关联单号
                CentralAppChain centralAppChain = instance.getCentralAppChainByBills(mainBillno, modelId);
                // 中央审批上报链编码
                billNos.addAll(instance.getCentralAppChainsBillSet(centralAppChain));
                // 某些中央审批单中可能存在申请单没有生成审批单的情况，通过申请单上报编码获取所有涉及的审批单据
                DynamicObjectCollection centRalAppRptEntity = mainbill.getDynamicObjectCollection(
                        "centralapprptentity");
                if (centRalAppRptEntity != null && !centRalAppRptEntity.isEmpty()) {
                    //本次上报编码
                    centRalAppRptEntity.forEach(s -> reportBills.add(s.getString("reportbillno")));
                }
            }
        } else {
            // mainBillno没有值 要判断当前billno是分步审批？还是直接上报
            CentralAppChain centralAppChain = instance.getCentralAppChainByBills(billNo, modelId);
            billNos.addAll(instance.getCentralAppChainsBillSet(centralAppChain));
        }
        //合并上报链、当前单据及上报编码
        billNos.addAll(reportBills);
        billNos.add(billNo);
        if (StringUtils.isNotEmpty(mainBillno)) {
            // The parent bill itself is excluded. Because this happens before the child lookup
            // below, the parent's other children are not added by that step.
            billNos.remove(mainBillno);
        }
        //删除已撤回的中央审批单
        QFilter removeCancleQf = new QFilter("billno", "in", billNos);
        // One query finds which gathered bills are cancelled so they can be dropped in one pass.
        removeCancleQf.and(new QFilter("billstatus", "=", AppBillStatusEnum.CANCEL));
        DynamicObjectCollection cancleBills = QueryServiceHelper.query("eb_centralappbill", "billno", removeCancleQf.toArray());
        if (cancleBills != null && !cancleBills.isEmpty()) {
            List<String> cancelBillnos = cancleBills.stream().map(s -> s.getString("billno")).collect(
                    Collectors.toList());
            billNos.removeIf(s -> cancelBillnos.contains(s));
        }

        //补充以上单据未撤回的子单据
        QFilter filter2 = new QFilter("billno", "in", billNos);
        List<Long> pkids = new ArrayList<>(16);
        DynamicObjectCollection datas = QueryServiceHelper.query("eb_centralappbill", "id", filter2.toArray());
        if (datas != null && !datas.isEmpty()) {
            for (DynamicObject data : datas) {
                pkids.add(data.getLong("id"));
            }
        }
        QFilter filter11 = new QFilter("parentid", "in", pkids);
        filter11.and(new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL));
        DynamicObjectCollection datas1 = QueryServiceHelper.query("eb_centralappbill", "billno", filter11.toArray());
        if (datas1 != null && !datas1.isEmpty()) {
            for (DynamicObject data : datas1) {
                billNos.add(data.getString("billno"));
            }
        }

        // Drops empty numbers and the "0" placeholders written for newly added rows.
        billNos.removeIf(s -> s.equals("") || s.equals("0"));

        log.info("ApproveRecordUtil#getAllApproveRecord.billnos:" + SerializationUtils.toJsonString(billNos));
        // Each rejected row is matched against the full set from before narrowing, and the results
        // are intersected. For example, set {A,B,C} with row 1 giving [A,B] and row 2 giving [B,C]
        // leaves {B}. An empty reject list leaves the set unchanged.
        Set<String> copyBillNos = new HashSet<>(billNos);
        for (Map<String, String> rejectRow : rejectDataList) {
            log.info("ApproveRecordUtil#getAllApproveRecord.billnos2start:" + SerializationUtils.toJsonString(rejectRow)
                    + SerializationUtils.toJsonString(billNos));
            // The bill's report entity is the starting organization for the organization path in
            // getFinalMatchBillNo.
            List<String> finalMatchBillNo = getFinalMatchBillNo(approveBill.getReportEntity(), rejectRow, copyBillNos,entryTemplateConfig);
            billNos.retainAll(finalMatchBillNo);
        log.info("ApproveRecordUtil#getAllApproveRecord.billnos2end:" + SerializationUtils.toJsonString(rejectRow) + SerializationUtils.toJsonString(billNos));
        }

        // Records are loaded for the narrowed set; if none exist the result is empty and the
        // config check is skipped.
        Map<String, ApproveRecord> approveRecords = getApproveRecords(billNos);
        if (approveRecords == null || approveRecords.isEmpty()) {
            return records;
        }

        //过滤审批模板中预设的分录单据策略
        QFilter qFilter2 = new QFilter("billno", "in", billNos);
        qFilter2.and(new QFilter("model", "=", modelId));
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter2);
        if (approveBills != null && !approveBills.isEmpty()) {
            for (ApproveBill bill : approveBills) {
                List<ApproveBillConfig> approveconfig = bill.getApproveconfig();
                boolean mainbill = bill.isMainbill();
                // Main bills and bills without configuration are never removed by this check.
                if (approveconfig == null || mainbill) {
                    continue;
                }
                //只保留设置了匹配成员的配置
                List<ApproveBillConfig> finds = approveconfig.stream().filter(s -> !s.getMatchMemberIds().isEmpty()).collect(
                        Collectors.toList());
                if (CollectionUtils.isNotEmpty(finds)) {
                    List<Map<String, Set<Long>>> filterdatas = new ArrayList<>(16);
                    for (ApproveBillConfig find : finds) {
                        filterdatas.addAll(find.getMatchMemberIds());
                    }
                    List<Boolean> isContainbillno = new ArrayList<>(16);
                    // A rejected row passes when some filter map matches it. A filter map matches
                    // when every row dimension it also constrains is satisfied: an empty member
                    // set always passes, and otherwise one of the comma-separated member numbers
                    // must resolve to an id in the set. A row dimension with an empty value adds
                    // no verdict, and a map sharing no dimension with the row matches.
                    for (Map<String, String> rejectRow : rejectDataList) {
                        boolean allcontain = false;
                        for (Map<String, Set<Long>> filterdata : filterdatas) {
                            List<Boolean> isMatchs = new ArrayList<>(16);
                            for (Map.Entry<String, String> stringStringEntry : rejectRow.entrySet()) {
                                String rejectDimNumber = stringStringEntry.getKey();
                                Set<String> centralDims = filterdata.keySet();
                                if (centralDims.contains(rejectDimNumber)) {
                                    Set<Long> centralMembers = filterdata.get(rejectDimNumber);
                                    if (centralMembers == null || centralMembers.isEmpty()) {
                                        isMatchs.add(true);
                                        continue;
                                    }
                                    String rejectValues = stringStringEntry.getValue();
                                    if (StringUtils.isNotEmpty(rejectValues)) {
                                        String[] arrvalues = rejectValues.split(",");
                                        boolean ischildcontain = false;
                                        for (String arrvalue : arrvalues) {
                                            // A null view id is passed, so the member is resolved
                                            // without a dataset view.
                                            Member member = modelCacheHelper.getMember(rejectDimNumber, null, arrvalue);
                                            if (member != null && centralMembers.contains(member.getId())) {
                                                ischildcontain = true;
                                                break;
                                            }
                                        }
                                        isMatchs.add(ischildcontain);
                                    }
                                }
                            }
                            // allMatch on an empty list is true, so the isEmpty test only makes
                            // explicit that a filter with no verdicts counts as a match.
                            if (isMatchs.isEmpty() || isMatchs.stream().allMatch(s -> s)) {
                                allcontain = true;
                                break;
                            }
                        }
                        isContainbillno.add(allcontain);
                    }
                    // The bill is kept only if every rejected row passed, for example rows [pass,
                    // fail] remove it. With no rejected rows the list is empty and the bill stays.
                    if (!isContainbillno.stream().allMatch(s -> s)) {
                        billNos.remove(bill.getBillNo());
                        log.info("ApproveRecordUtil#getAllApproveRecord.removebillno:" + bill.getBillNo());
                    }
                }
            }
        }
        // Returns only the records whose bill number survived the config check.
        for (Map.Entry<String, ApproveRecord> stringApproveRecordEntry : approveRecords.entrySet()) {
            String key = stringApproveRecordEntry.getKey();
            ApproveRecord value = stringApproveRecordEntry.getValue();
            if (billNos.contains(key)) {
                records.add(value);
            }

        }
        log.info("ApproveRecordUtil#getAllApproveRecord.records:" + SerializationUtils.toJsonString(records));
        return records;
    }

    // 将上报记录定位到具体的上报主体编码
    private List<String> getFinalMatchBillNo(long spOrg, Map<String, String> rejectData, Set<String> frombillnos,EntryTemplateConfig entryTemplateConfig) {
        // Turns one rejected row into entry-table conditions, finds the first matching bill row,
        // and from its bill type works out the candidate bills on the organization path between
        // the starting organization and that bill's organization. An audit-type bill removes its
        // sibling or child sub-bills from the candidates. Any other bill whose type lacks
        // "collect" removes other bills of the same scheme period and entity. No matching row
        // gives an empty list, and the caller's intersection then empties its set.
        Set<String> billnos = new HashSet<>(16);
        billnos.addAll(frombillnos);
        List<String> result = new ArrayList<>(16);
        String wheresql = "";
        long modelId = entryTemplateConfig.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        log.info("ApproveRecordUtil.getFinalMatchBillNo.start.billnos" + SerializationUtils.toJsonString(billnos));
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryTemplateConfig.getDatasetId());

        // Maps entry column keys to dimension numbers; the inversion below needs each dimension to
        // map to exactly one column, since Collectors.toMap rejects duplicate keys.
        Map<String, String> columnMapDimNum = entryTemplateConfig.selectColumnMapDimNum();
        //维度编码为key，列为value
        Map<String, String> dimNumberMapkey = columnMapDimNum.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        List<String> sqls = new ArrayList<>(16);
        for (Map.Entry<String, String> map : rejectData.entrySet()) {
            String rejectDimNumber = map.getKey();
            String memberNumbers = map.getValue();
            // The whole value is looked up as one member number. A value that resolves to no
            // member, or a dimension without a column, adds no condition.
            Member member = modelCacheHelper.getMember(rejectDimNumber, dimViewMap.get(rejectDimNumber), memberNumbers);
            if (member == null) {
                continue;
            }
            String fiedkey = dimNumberMapkey.get(rejectDimNumber);
            if (fiedkey != null) {
                // Each condition compares the column's "f"-prefixed field with the member id. For
                // example, column key "3" and id 77 give " f3=77", and two conditions join as "
                // f3=77 and  f5=88".
                String sql = " f" + fiedkey + "=" + member.getId();
                sqls.add(sql);
            }
        }
        if (!sqls.isEmpty()) {
            wheresql = String.join(" and ", sqls);
        }

        List<Object[]> batchBillDataWhere = ApplyTemplateUtils.getBatchBillDataWhere(entryTemplateConfig.getEntryTable(),
                billnos, entryTemplateConfig.getEntryColumns(), wheresql);
        if (!batchBillDataWhere.isEmpty()) {
            log.info("ApproveRecordUtil.getFinalMatchBillNo.batchBillDataWhere" + SerializationUtils.toJsonString(batchBillDataWhere));
            // Only the first returned row is used; index 1 holds the bill type and index 2 the
            // bill number.
            Object[] objects = batchBillDataWhere.get(0);
            Object billNubmer = objects[2];
            Object billType = objects[1];
            if (billNubmer != null && billType != null) {
                // A type containing "audit" means the number is a central approval bill, so its
                // organization comes from eb_centralappbill. Otherwise it is read as an apply bill
                // from eb_bgapplybill.
                if (billType.toString().contains("audit")) {
                    //查询审批单主从单信息
                    QFilter appFilter = new QFilter("billno", "=", billNubmer.toString());
                    appFilter.and(new QFilter("model", "=", modelId));
                    DynamicObject auditData = QueryServiceHelper.queryOne("eb_centralappbill",
                            "id,reportentity,billno,parentid", appFilter.toArray());
                    if (auditData != null) {
                        long org = auditData.getLong("reportentity");
                        long id = auditData.getLong("id");
                        List<Long> fromToOrgs = getFromToOrgs(modelCacheHelper, spOrg, org, dimViewMap);

                        log.info("ApproveRecordUtil#getFinalMatchBillNo.audit:" + SerializationUtils.toJsonString(
                                fromToOrgs));

                        long parentid = auditData.getLong("parentid");
                        // For a sub-bill, the other sub-bills under the same parent are removed
                        // from the candidates so only this branch remains.
                        if (parentid > 0) {
                            QFilter otherSubbill = new QFilter("parentid", "=", parentid);
                            otherSubbill.and(new QFilter("billno", "!=", billNubmer.toString()));
                            DynamicObjectCollection auditOtherData = QueryServiceHelper.query("eb_centralappbill",
                                    "billno", otherSubbill.toArray());
                            if (auditOtherData != null && !auditOtherData.isEmpty()) {
                                List<String> otherSubbillnos = auditOtherData.stream().map(
                                        s -> s.getString("billno")).collect(Collectors.toList());
                                log.info("ApproveRecordUtil#getFinalMatchBillNo.audit.otherSubbillnos.start:"
                                        + SerializationUtils.toJsonString(otherSubbillnos));
                                billnos.removeIf(s -> otherSubbillnos.contains(s));
                                log.info("ApproveRecordUtil#getFinalMatchBillNo.audit.otherSubbillnos.end:"
                                        + SerializationUtils.toJsonString(billnos));
                            }
                        } else {
                            // For a bill without a parent, all its own sub-bills are removed from
                            // the candidates.
                            QFilter allSubbill = new QFilter("parentid", "=", id);
                            DynamicObjectCollection auditOtherData = QueryServiceHelper.query("eb_centralappbill",
                                    "billno", allSubbill.toArray());
                            if (auditOtherData != null && !auditOtherData.isEmpty()) {
                                List<String> otherSubbillnos = auditOtherData.stream().map(
                                        s -> s.getString("billno")).collect(Collectors.toList());
                                log.info("ApproveRecordUtil#getFinalMatchBillNo.audit.allSubbillnos.start:"
                                        + SerializationUtils.toJsonString(otherSubbillnos));
                                billnos.removeIf(s -> otherSubbillnos.contains(s));
                                log.info("ApproveRecordUtil#getFinalMatchBillNo.audit.allSubbillnos.end:"
                                        + SerializationUtils.toJsonString(billnos));
                            }
                        }
                        // Only candidates whose report entity lies on the organization path and
                        // that are not cancelled are kept.
                        List<String> billnoss = filterBillnosFromOrg(billnos, fromToOrgs);
                        result.addAll(billnoss);
                    }
                } else {
                    //查询申请单的组织信息
                    QFilter appFilter = new QFilter("billnumber", "=", billNubmer.toString());
                    appFilter.and(new QFilter("model", "=", modelId));
                    DynamicObject applyData = QueryServiceHelper.queryOne("eb_bgapplybill", "org,billnumber",
                            appFilter.toArray());
                    if (applyData != null) {
                        long org = applyData.getLong("org");
                        //获取记录组织与申请单组织之间的组织，据此过滤审批单
                        List<Long> fromToOrgs = getFromToOrgs(modelCacheHelper, spOrg, org, dimViewMap);
                        log.info("ApproveRecordUtil#getFinalMatchBillNo.apply:" + SerializationUtils.toJsonString(
                                fromToOrgs));
                        // Candidates are first narrowed to non-cancelled bills whose report entity
                        // lies on the path from the starting organization to the apply bill's
                        // organization.
                        List<String> billnoss = filterBillnosFromOrg(billnos, fromToOrgs);
                        //不是集合-剔除同组织不是当前申请单的
                        if (!billType.toString().contains("collect")) {
                            List<String> otherBillnoFromApply = getOtherBillnoFromApply(billNubmer.toString(), modelId);
                            log.info("ApproveRecordUtil#getFinalMatchBillNo.apply.same:" + SerializationUtils.toJsonString(
                                    otherBillnoFromApply));
                            if (!otherBillnoFromApply.isEmpty()) {
                                billnoss.removeIf(s -> otherBillnoFromApply.contains(s));
                            }
                        }
                        result.addAll(billnoss);
                    }
                }
            }
        }
        log.info("ApproveRecordUtil#getFinalMatchBillNo.result:" + SerializationUtils.toJsonString(
                result));
        return result;
    }

    /**
     * Queries eb_centralappbill for the given numbers that are not cancelled and whose report
     * entity is in orgs, and returns their bill numbers in query order.
     */
    private List<String> filterBillnosFromOrg(Set<String> billNos,List<Long> orgs) {
        QFilter allfilter = new QFilter("billno", "in", billNos);
        allfilter.and(new QFilter("billstatus", "!=", AppBillStatusEnum.CANCEL));
        allfilter.and(new QFilter("reportentity", "in", orgs));
        DynamicObjectCollection centralbills = QueryServiceHelper.query("eb_centralappbill",
                        "id,billno,reportentity", allfilter.toArray());
        List<String> matchbillnos = centralbills.stream().map(s -> s.getString("billno")).collect(Collectors.toList());
        return matchbillnos;
    }

    /**
     * Finds the central bill whose report entries list this apply bill with an empty sumbillno. It
     * returns the other bills in the same model sharing that bill's year, version, data type,
     * report scheme and report entity. No such bill gives an empty list.
     */
    private List<String> getOtherBillnoFromApply(String applyNo, long modelId) {
        List<String> others = new ArrayList<>(16);
        QFilter filter = new QFilter("centralapprptentity.reportbillno", "in", applyNo);
        filter.and(new QFilter("centralapprptentity.sumbillno", "=", ""));
        filter.and(new QFilter("model", "=", modelId));
        // Only one bill is taken even if several report entries match.
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill", filter.toArray());
        if (data != null) {
            long year = data.getLong("year.id");
            long version = data.getLong("version.id");
            long datatype = data.getLong("datatype.id");
            long reportscheme = data.getLong("reportscheme.id");
            long reportentity = data.getLong("reportentity.id");
            String sbillno = data.getString("billno");
            QFilter filter21 = new QFilter("year", "in", year);
            filter21.and(new QFilter("version", "=", version));
            filter21.and(new QFilter("datatype", "=", datatype));
            filter21.and(new QFilter("reportscheme", "=", reportscheme));
            filter21.and(new QFilter("reportentity", "=", reportentity));
            filter21.and(new QFilter("model", "=", modelId));
            filter21.and(new QFilter("billno", "!=", sbillno));
            DynamicObject[] data2 = BusinessDataServiceHelper.load("eb_centralappbill", "billno", filter21.toArray());
            if (data2 != null && data2.length > 0) {
                others.addAll(Arrays.stream(data2).map(s -> s.getString("billno")).collect(Collectors.toList()));
            }
        }
        return others;
    }

    /**
     * 获取目标单位的往上组织
     * @param fromReportEntity 记录生成的组织
     * @param toReportEntity 当前目标组织
     */
    private List<Long> getFromToOrgs(IModelCacheHelper modelCacheHelper,long fromReportEntity,long toReportEntity, Map<String, Long> dimViewMap) {
        Long viewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
        Member fromEntity =
                modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, fromReportEntity);

        Member toEntity =
                modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, toReportEntity);
        // Both members must exist in the view, since their methods are called without a null
        // check.
        List<Member> allMembers = fromEntity.getAllMembers();
        List<Member> parents = modelCacheHelper.getParents(viewId, toEntity, true);
        List<Long> allids = allMembers.stream().map(s -> s.getId()).collect(Collectors.toList());
        List<Long> parentids = parents.stream().map(s -> s.getId()).collect(Collectors.toList());
        allids.retainAll(parentids);
        return allids;
    }

    /**
     * 根据审批单据编码从数据库中查询审批记录单据
     */
    public Map<String, ApproveRecord> getApproveRecords(Set<String> billNos) {
        Map<String, ApproveRecord> approveRecords = new HashMap<>(16);
        QFilter qFilter = new QFilter("approvebillno", "in", billNos);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralapprecord", null);
        if (idList == null || idList.size() == 0) {
            return approveRecords;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(idList.toArray(),
                ORM.create().getDataEntityType("eb_centralapprecord"));
        if (records == null || records.length == 0) {
            return approveRecords;
        }
        for (DynamicObject record : records) {
            ApproveRecord approveRecord = createApproveRecord(record);
            if (approveRecord != null) {
                String billNo = approveRecord.getBillNo();
                approveRecords.put(billNo, approveRecord);
            }
        }
        return approveRecords;
    }

    /**
     * Converts a stored eb_centralapprecord with its entry rows; a null object gives null, which
     * getApproveRecords skips.
     */
    private ApproveRecord createApproveRecord(DynamicObject record) {
        if (record == null) {
            return null;
        }
        String approveBillNo = record.getString("approvebillno");
        Long model = record.getLong("model.id");
        ApproveRecord approveRecord = new ApproveRecord(approveBillNo, model);
        approveRecord.setId(record.getLong("id"));
        DynamicObjectCollection centralAppRecEntity = record.getDynamicObjectCollection("centralapprecentity");
        approveRecord.setApproveRecordEntries(createApproveRecordEntry(centralAppRecEntity));
        return approveRecord;
    }

    /**
     * Each entry row keeps its id, so toDynamicObject can later tell stored entries (non-zero id)
     * from new ones.
     */
    private List<ApproveRecordEntry> createApproveRecordEntry(DynamicObjectCollection centralAppRecEntity) {
        List<ApproveRecordEntry> approveRecordEntries = new ArrayList<>(16);
        if (centralAppRecEntity == null || centralAppRecEntity.size() == 0) {
            return approveRecordEntries;
        }
        for (DynamicObject centralAppRecEntry : centralAppRecEntity) {
            ApproveRecordEntry approveRecordEntry = new ApproveRecordEntry();
            approveRecordEntry.setId(centralAppRecEntry.getLong("id"));
            approveRecordEntry.setPlans(centralAppRecEntry.getString("approveplans"));
            approveRecordEntry.setApprover(centralAppRecEntry.getLong("approver.id"));
            approveRecordEntry.setAdminOrg(centralAppRecEntry.getLong("org.id"));
            approveRecordEntry.setApproveNode(centralAppRecEntry.getString("order"));
            approveRecordEntry.setApproveNodeNumber(centralAppRecEntry.getString("order_number"));
            // The organization name comes from the referenced org object, alongside its id.
            approveRecordEntry.setAmdinOrgName(centralAppRecEntry.getString("org.name"));
            approveRecordEntry.setApproveStatus(centralAppRecEntry.getString("status"));
            approveRecordEntry.setApproveDate(centralAppRecEntry.getDate("approvedate"));
            approveRecordEntries.add(approveRecordEntry);
        }
        return approveRecordEntries;
    }

    /**
     * Saves the records directly. If that returns nothing, it saves them again through the
     * eb_centralapprecord save operation.
     */
    public void saveApproveRecord(Collection<ApproveRecord> approveRecords) {
        DynamicObject[] records = toDynamicObjects(approveRecords);
        Object[] result = SaveServiceHelper.save(records);
        if (result == null || result.length == 0) {
            SaveServiceHelper.saveOperate("eb_centralapprecord", records);
        }
    }

    private DynamicObject[] toDynamicObjects(Collection<ApproveRecord> approveRecords) {
        List<DynamicObject> records = new ArrayList<>(16);
        approveRecords.forEach(e -> records.add(toDynamicObject(e)));
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * Id 0 means a new record, so a fresh object gets the bill number and model. Otherwise the
     * stored record is loaded and its bill number and model are left as stored.
     */
    private DynamicObject toDynamicObject(ApproveRecord approveRecord) {
        Long id = approveRecord.getId();
        DynamicObject record = null;
        if (id == 0) {
            record = BusinessDataServiceHelper.newDynamicObject("eb_centralapprecord");
            record.set("approvebillno", approveRecord.getBillNo());
            record.set("model", approveRecord.getModel());
        } else {
            record = BusinessDataServiceHelper.loadSingle(id, "eb_centralapprecord");
        }
        DynamicObjectCollection centralAppRecEntity = record.getDynamicObjectCollection("centralapprecentity");
        List<ApproveRecordEntry> approveRecordEntries = approveRecord.getApproveRecordEntries();
        // Only entries with id 0 are appended; entries already stored are neither updated nor
        // removed here.
        approveRecordEntries.stream().filter(e -> e.getId() == 0).forEach(e -> {
            DynamicObject entry = centralAppRecEntity.addNew();
            entry.set("approveplans", e.getPlans());
            entry.set("approver", e.getApprover());
            entry.set("org", e.getAdminOrg());
            entry.set("order", e.getApproveNode());
            entry.set("order_number", e.getApproveNodeNumber());
            entry.set("status", e.getApproveStatus());
            entry.set("approvedate", e.getApproveDate());
        });
        // The collection, now with the appended entries, is set back on the record before it is
        // returned for saving.
        record.set("centralapprecentity", centralAppRecEntity);
        return record;
    }
}
