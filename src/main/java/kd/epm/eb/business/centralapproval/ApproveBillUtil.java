/*
 * Converts central approval bills between platform records of entity eb_centralappbill and
 * ApproveBill objects with their ApproveBillEntry rows, and reads and deletes approval lock
 * records of entity eb_centralappmutex. Reads first ask CentralAppBillService.getIdList for
 * matching ids, then bulk-load the records and map each one through createApproveBill, which calls
 * createApproveBillEntries for the organisation rows. Writes go from save through toDynamicObjects
 * to toDynamicObject. That step loads the stored record or creates one with the bill's id,
 * overwrites the header fields, rebuilds the approval types and appends only entries whose id is
 * 0. Some fields are kept as text: wait plans as a comma-joined string, the process plan as
 * Base64, and the approval config as JSON. The read side and the write side must keep these
 * formats in step.
 */
package kd.epm.eb.business.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.AppBillSubStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproveMutex;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 中央审批单实体帮助类
 */
public class ApproveBillUtil {
    /**
     * One shared instance serves every caller through getInstance; the class keeps no mutable
     * fields, so sharing it carries no state between calls.
     */
    private static final ApproveBillUtil instance = new ApproveBillUtil();

    public static ApproveBillUtil getInstance() {
        return instance;
    }


    /**
     * 查询审批单
     *
     * @param qFilter
     * @return
     */
    public List<ApproveBill> getApproveBills(QFilter qFilter) {
        // Ids are fetched with no sort order, and the loaded records are returned in whatever
        // order load yields them.
        List<ApproveBill> approveBills = new ArrayList<>(16);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralappbill", null);
        // An empty id list returns early, so load is never called with an empty array.
        if (idList.size() == 0) {
            return approveBills;
        }
        // Loading by id gives full records, including the approvetypes collection and the
        // centralapprptentity rows that createApproveBill reads.
        DynamicObject[] load = BusinessDataServiceHelper.load(idList.toArray(), (IDataEntityType) ORM.create().getDataEntityType("eb_centralappbill"));
        if (load == null || load.length == 0) {
            return approveBills;
        }
        for (DynamicObject dynamicObject : load) {
            approveBills.add(createApproveBill(dynamicObject));
        }
        return approveBills;
    }

    /**
     * 查询审批单，并按查询到的id顺序排序
     *
     * @param qFilter
     * @return
     */
    public List<ApproveBill> getApproveBills(QFilter qFilter, String orderBy) {
        List<ApproveBill> approveBills = new ArrayList<>(16);
        // The sort order is applied only to the id query; load does not keep that order, so the
        // orderBy helper below puts the records back into it.
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralappbill", orderBy);
        if (idList.size() == 0) {
            return approveBills;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(idList.toArray(), (IDataEntityType) ORM.create().getDataEntityType("eb_centralappbill"));
        if (load == null || load.length == 0) {
            return approveBills;
        }
        //按idList的顺序排序.
        DynamicObject[] afterFilter = orderBy(load, idList);
        for (DynamicObject dynamicObject : afterFilter) {
            approveBills.add(createApproveBill(dynamicObject));
        }
        return approveBills;
    }

    /**
     * 按照传入的idList，重新排序
     *
     * @param objs
     * @param idList
     * @return
     */
    private static DynamicObject[] orderBy(DynamicObject[] objs, List<Object> idList) {
        // With zero or one id the loaded array already has the right order and is returned
        // unchanged. Otherwise the records are indexed by primary key and picked in idList order,
        // and ids with no loaded record are dropped. For example, idList [5, 3, 9] with loaded
        // records {9, 5} yields [5, 9].
        if (idList.size() > 1) {
            Map<Object, DynamicObject> maps = new HashMap<>(objs.length);
            for (DynamicObject dynamicObject : objs) {
                DynamicObject obj = dynamicObject;
                maps.put(obj.getPkValue(), obj);
            }
            List<DynamicObject> listDyn = new ArrayList<DynamicObject>(objs.length);
            for (Object id : idList) {
                DynamicObject obj = maps.get(id);
                if (obj != null) {
                    listDyn.add(obj);
                }
            }
            return listDyn.toArray(new DynamicObject[0]);
        }
        return objs;
    }

    /**
     * 查询唯一的一张审批单
     *
     * @param qFilter
     * @return
     */
    public ApproveBill getApproveBill(QFilter qFilter) {
        // Reads through the cache by filter; when nothing matches, bill is null and
        // createApproveBill returns null.
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill",
                new QFilter[]{qFilter});
        return createApproveBill(bill);
    }

    public ApproveBill createApproveBill(DynamicObject cenAppBill) {
        if (cenAppBill == null) {
            return null;
        }
        // Reference fields are read by their ".id" path, so the bill holds only ids and not the
        // referenced records.
        ApproveBill approveBill = new ApproveBill(cenAppBill.getLong("id"), cenAppBill.getString("name"), cenAppBill.getString("billno"));
        //方案信息
        approveBill.setModel(cenAppBill.getLong("model.id"));
        approveBill.setYear(cenAppBill.getLong("year.id"));
        approveBill.setVersion(cenAppBill.getLong("version.id"));
        approveBill.setDatatype(cenAppBill.getLong("datatype.id"));
        approveBill.setReportScheme(cenAppBill.getLong("reportscheme.id"));
        approveBill.setBizModelId(cenAppBill.getLong("reportscheme.bizrange.id"));
        approveBill.setReportEntity(cenAppBill.getLong("reportentity.id"));

        String centralAppPlan = cenAppBill.getString("centralappplan");
        Set<String> waitPlans = new HashSet<>(16);
        // centralappplan holds plan names joined by commas, written by toDynamicObject with
        // String.join. Only the whole string is trimmed, so " a,b " becomes {"a", "b"}, and
        // repeated names collapse in the set. A null or empty value gives an empty set.
        if (StringUtils.isNotEmpty(centralAppPlan)) {
            String[] split = centralAppPlan.trim().split(",");
            waitPlans.addAll(Arrays.asList(split));
        }
        approveBill.setCentralWaitPlan(waitPlans);

        String centralShowPlan = cenAppBill.getString("centralshowplan");
        if (StringUtils.isNotEmpty(centralShowPlan)) {
            // centralshowplan is a Base64-serialized map written by toDynamicObject. When the
            // value is empty the setter is not called, and the bill keeps whatever process plan it
            // was constructed with.
            Map<Long, Set<String>> plans = (Map<Long, Set<String>>) SerializationUtils.deSerializeFromBase64(centralShowPlan);
            approveBill.setCentralProcessPlan(plans);
        }


        approveBill.setCurNode(cenAppBill.getString("curnode"));
        // Stored status codes are mapped back to enum constants; toDynamicObject writes them with
        // getNumber.
        approveBill.setBillStatus(AppBillStatusEnum.getStatusByNumber(cenAppBill.getString("billstatus")));

        approveBill.setCreator(cenAppBill.getLong("creater.id"));
        approveBill.setCreateDate(cenAppBill.getDate("createdate"));
        approveBill.setModifier(cenAppBill.getLong("modifier.id"));
        approveBill.setModifyDate(cenAppBill.getDate("modifydate"));
        approveBill.setAuditor(cenAppBill.getLong("auditor.id"));
        approveBill.setAuditDate(cenAppBill.getDate("auditdate"));

        //附加信息
        approveBill.setBailadminorg(cenAppBill.getLong("bailadminorg.id"));
        // parentid and ismainbill link a split bill to its main bill; both are copied exactly as
        // stored.
        approveBill.setParentId(cenAppBill.getLong("parentid"));
        approveBill.setMainbill(cenAppBill.getBoolean("ismainbill"));

        //子状态
        approveBill.setSubStatusEnum(AppBillSubStatusEnum.getStatusByNumber(cenAppBill.getString("itemstatus")));
        approveBill.setCentralorg(cenAppBill.getLong("centralorg.id"));
        approveBill.setSplitnode(cenAppBill.getString("splitnode"));

        //审批配置
        String aconfig = cenAppBill.getString("approveconfig_tag");
        // approveconfig_tag holds a JSON list of ApproveBillConfig; an empty value leaves the bill
        // with an empty list rather than null.
        List<ApproveBillConfig> approveconfigTag = new ArrayList<>();
        if (StringUtils.isNotEmpty(aconfig)) {
            approveconfigTag = SerializationUtils.fromJsonStringToList(cenAppBill.getString("approveconfig_tag"), ApproveBillConfig.class);
        }
        approveBill.setApproveconfig(approveconfigTag);
        //抽单标记
        DynamicObjectCollection apptypes = cenAppBill.getDynamicObjectCollection("approvetypes");
        // approvetypes is a multi-select collection; each row's referenced id in fbasedataId is
        // gathered into a set, so any repeated reference collapses into one id.
        Set<Long> appprovetypeIds = new HashSet<>(apptypes.size());
        for (DynamicObject apptype : apptypes) {
            appprovetypeIds.add(apptype.getLong("fbasedataId.id"));
        }
        approveBill.setApprovetypes(appprovetypeIds);
        approveBill.setHasSubitems(cenAppBill.getBoolean("ishassubitems"));

        //组织信息...
        DynamicObjectCollection centRalAppRptEntity = cenAppBill.getDynamicObjectCollection("centralapprptentity");
        // The entry rows are mapped with their stored ids, which is why
        // toEntryDynamicObjectCollection later treats a non-zero id as already saved.
        approveBill.setApproveBillEntries(createApproveBillEntries(centRalAppRptEntity));

        return approveBill;
    }

    /**
     * One ApproveBillEntry is built per row in collection order; an empty collection yields an
     * empty list.
     */
    public List<ApproveBillEntry> createApproveBillEntries(DynamicObjectCollection centRalAppRptEntities) {
        List<ApproveBillEntry> entries = new ArrayList<ApproveBillEntry>(16);
        for (DynamicObject centRalAppRptEntity : centRalAppRptEntities) {
            ApproveBillEntry approveBillEntry = new ApproveBillEntry();
            approveBillEntry.setId(centRalAppRptEntity.getLong("id"));
            approveBillEntry.setReportBillNo(centRalAppRptEntity.getString("reportbillno"));
            approveBillEntry.setSumBillNo(centRalAppRptEntity.getString("sumbillno"));
            approveBillEntry.setTemplate(centRalAppRptEntity.getLong("template.id"));
            approveBillEntry.setReportType(centRalAppRptEntity.getString("reporttype"));
            approveBillEntry.setEntity(centRalAppRptEntity.getLong("entity.id"));
            approveBillEntry.setCentralEntity(centRalAppRptEntity.getLong("centralentity.id"));
            approveBillEntry.setReporter(centRalAppRptEntity.getLong("reporter.id"));
            approveBillEntry.setReportDate(centRalAppRptEntity.getDate("reportdate"));
            entries.add(approveBillEntry);
        }
        return entries;
    }

    /**
     * 审批单对象转换为动态对象
     *
     * @param approveBill
     * @return
     */
    private DynamicObject toDynamicObject(ApproveBill approveBill) {

        // Tries a direct load first and, if it throws, falls back to the cache. If both come back
        // empty, a new record is created carrying the bill's own id, so saving it inserts under
        // that id.
        DynamicObject bill = null;
        try {
            bill = BusinessDataServiceHelper.loadSingle(approveBill.getId(), "eb_centralappbill");
        } catch (Exception e) {
            bill = BusinessDataServiceHelper.loadSingleFromCache(approveBill.getId(), "eb_centralappbill");
        }
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("eb_centralappbill");
            bill.set("id", approveBill.getId());
        }
        // Every header field is overwritten from the bill, so values changed on the stored record
        // since it was read are replaced.
        bill.set("name", approveBill.getName());
        bill.set("billno", approveBill.getBillNo());

        bill.set("model", approveBill.getModel());
        bill.set("year", approveBill.getYear());
        bill.set("version", approveBill.getVersion());
        bill.set("datatype", approveBill.getDatatype());
        bill.set("reportscheme", approveBill.getReportScheme());
        bill.set("reportentity", approveBill.getReportEntity());
        // A null wait-plan set is stored as an empty string, which createApproveBill reads back as
        // an empty set.
        bill.set("centralappplan", String.join(",", approveBill.getCentralWaitPlan() == null ? new ArrayList(0) : approveBill.getCentralWaitPlan()));
        Map<Long, Set<String>> plans = approveBill.getCentralProcessPlan();
        String centralProcessPlan = SerializationUtils.serializeToBase64(plans);
        bill.set("centralshowplan", centralProcessPlan);
        bill.set("curnode", approveBill.getCurNode());
        // getNumber is called directly, so the bill must carry a non-null status here and a
        // non-null sub status further down.
        bill.set("billstatus", approveBill.getBillStatus().getNumber());

        bill.set("creater", approveBill.getCreator());
        bill.set("createdate", approveBill.getCreateDate());
        bill.set("modifier", approveBill.getModifier());
        bill.set("modifydate", approveBill.getModifyDate());
        bill.set("auditor", approveBill.getAuditor());
        bill.set("auditdate", approveBill.getAuditDate());

        //附加信息
        bill.set("bailadminorg", approveBill.getBailadminorg());
        bill.set("parentid", approveBill.getParentId());
        bill.set("ismainbill", approveBill.isMainbill());
        //子状态
        bill.set("itemstatus", approveBill.getSubStatusEnum().getNumber());
        bill.set("centralorg", approveBill.getCentralorg());
        bill.set("ishassubitems", approveBill.isHasSubitems());

        bill.set("approveconfig_tag", SerializationUtils.toJsonString(approveBill.getApproveconfig()));
        //抽单标记
        DynamicObjectCollection approvetypes = bill.getDynamicObjectCollection("approvetypes");
        // The approval types are rebuilt from scratch: the collection is cleared and refilled from
        // the bill's id set. An empty set leaves it empty, and only ids that the cache load
        // returns get a row.
        approvetypes.clear();
        Set<Long> atypte = approveBill.getApprovetypes();
		if (!atypte.isEmpty()) {
            Map<Object, DynamicObject> approvetypeModels = BusinessDataServiceHelper.loadFromCache(atypte.toArray(),
                    "eb_approvaltypeentity");
            approvetypeModels.values().forEach(s -> {
                DynamicObject item = new DynamicObject(approvetypes.getDynamicObjectType());
                item.set("fbasedataId", s);
                approvetypes.add(item);
            });
        }
        bill.set("approvetypes", approvetypes);

        //组织信息
        bill.set("centralapprptentity", toEntryDynamicObjectCollection(approveBill.getApproveBillEntries(), bill));

        bill.set("splitnode", approveBill.getSplitnode());
        return bill;
    }

    /**
     * Builds a fresh record with no id set, so every call gives a new record. Unlike
     * toDynamicObject, it writes neither centralappplan nor centralshowplan, and it appends every
     * entry whose id is 0.
     */
    public DynamicObject toNewDynamicObject2(ApproveBill approveBill) {
        final DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_centralappbill");
        bill.set("name", approveBill.getName());
        bill.set("billno", approveBill.getBillNo());

        bill.set("model", approveBill.getModel());
        bill.set("year", approveBill.getYear());
        bill.set("version", approveBill.getVersion());
        bill.set("datatype", approveBill.getDatatype());
        bill.set("reportscheme", approveBill.getReportScheme());
        bill.set("reportentity", approveBill.getReportEntity());
        bill.set("curnode", approveBill.getCurNode());
        bill.set("billstatus", approveBill.getBillStatus().getNumber());

        bill.set("creater", approveBill.getCreator());
        bill.set("createdate", approveBill.getCreateDate());
        bill.set("modifier", approveBill.getModifier());
        bill.set("modifydate", approveBill.getModifyDate());
        bill.set("auditor", approveBill.getAuditor());
        bill.set("auditdate", approveBill.getAuditDate());

        //附加信息
        bill.set("bailadminorg", approveBill.getBailadminorg());
        bill.set("parentid", approveBill.getParentId());
        bill.set("ismainbill", approveBill.isMainbill());
        //子状态
        bill.set("itemstatus", approveBill.getSubStatusEnum().getNumber());
        bill.set("centralorg", approveBill.getCentralorg());
        bill.set("ishassubitems", approveBill.isHasSubitems());

        bill.set("approveconfig_tag", SerializationUtils.toJsonString(approveBill.getApproveconfig()));
        //抽单标记
        DynamicObjectCollection approvetypes = bill.getDynamicObjectCollection("approvetypes");
        Set<Long> atypte = approveBill.getApprovetypes();
		if (!atypte.isEmpty()) {
            Map<Object, DynamicObject> approvetypeModels = BusinessDataServiceHelper.loadFromCache(atypte.toArray(),
                    "eb_approvaltypeentity");
            approvetypeModels.values().forEach(s -> {
                DynamicObject item = new DynamicObject(approvetypes.getDynamicObjectType());
                item.set("fbasedataId", s);
                approvetypes.add(item);
            });
        }
        bill.set("approvetypes", approvetypes);

        //组织信息
        bill.set("centralapprptentity", toEntryDynamicObjectCollection(approveBill.getApproveBillEntries(), bill));

        bill.set("splitnode", approveBill.getSplitnode());
        return bill;
    }

    /**
     * 审批单的组织列表转换为动态对象列表，只添加尚无id的新分录
     *
     * @param approveBillEntries
     * @param bill
     * @return
     */
    private DynamicObjectCollection toEntryDynamicObjectCollection(List<ApproveBillEntry> approveBillEntries,
                                                                   DynamicObject bill) {
        // Appends to the bill's own entry collection and returns that same collection. An entry
        // with a non-zero id is skipped; for ids [0, 12, 0], two new rows are added. The id is
        // unboxed for the comparison, so each entry must have a non-null id.
        DynamicObjectCollection entryEntities = bill.getDynamicObjectCollection("centralapprptentity");
        for (ApproveBillEntry approveBillEntry : approveBillEntries) {
            Long id = approveBillEntry.getId();
            if (id != 0L) {
                continue;
            }
            DynamicObject row = entryEntities.addNew();
            row.set("reportbillno", approveBillEntry.getReportBillNo());
            row.set("sumbillno", approveBillEntry.getSumBillNo());
            row.set("reporttype", approveBillEntry.getReportType());
            row.set("template", approveBillEntry.getTemplate());
            row.set("entity", approveBillEntry.getEntity());
            row.set("centralentity", approveBillEntry.getCentralEntity());
            row.set("reporter", approveBillEntry.getReporter());
            row.set("reportdate", approveBillEntry.getReportDate());
        }
        return entryEntities;
    }

    /**
     * 多张审批单转换为动态对象数组
     *
     * @param approveBills
     * @return
     */
    private DynamicObject[] toDynamicObjects(Collection<ApproveBill> approveBills) {
        List<DynamicObject> bills = new ArrayList<>(16);
        // Each bill is converted separately, so each one makes its own load call before the batch
        // is saved.
        approveBills.forEach(e -> bills.add(ApproveBillUtil.this.toDynamicObject(e)));
        return bills.toArray(new DynamicObject[0]);
    }

    /**
     * 保存审批单
     *
     * @param approveBills
     */
    public void save(Collection<ApproveBill> approveBills) {
        DynamicObject[] dynamicObjects = toDynamicObjects(approveBills);
        // All bills are saved in one batch. A null or empty result makes the code call saveOperate
        // on the same objects, which runs the entity's save operation instead.
        Object[] result = SaveServiceHelper.save(dynamicObjects);
        if (result == null || result.length == 0) {
            //直接保存无结果时改走保存操作
            SaveServiceHelper.saveOperate("eb_centralappbill", dynamicObjects);
        }
    }

    /**
     * Treats a bill as a collect audit when any of its entries has a non-empty summary bill
     * number; a bill with no entries gives false.
     */
    public boolean isCollectAudit(ApproveBill bill) {
        List<ApproveBillEntry> approveBillEntries = bill.getApproveBillEntries();
        for (ApproveBillEntry approveBillEntry : approveBillEntries) {
            String sumBillNo = approveBillEntry.getSumBillNo();
            if (StringUtils.isNotEmpty(sumBillNo)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same test as the overload above, applied to an entry list passed in directly.
     */
    public boolean isCollectAudit(List<ApproveBillEntry> approveBillEntries) {
        for (ApproveBillEntry approveBillEntry : approveBillEntries) {
            String sumBillNo = approveBillEntry.getSumBillNo();
            if (StringUtils.isNotEmpty(sumBillNo)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 查询审批单当前锁
     *
     * @param qFilter
     * @return
     */
    private List<ApproveMutex> getApproveMutexes(QFilter qFilter) {
        List<ApproveMutex> approveMutexes = new ArrayList<>(16);
        // Follows the same id-then-load pattern as getApproveBills, with no ordering.
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_centralappmutex", null);
        if (idList.size() == 0) {
            return approveMutexes;
        }
        DynamicObject[] mutexes = BusinessDataServiceHelper.load(idList.toArray(), (IDataEntityType) ORM.create().getDataEntityType("eb_centralappmutex"));
        if (mutexes == null || mutexes.length == 0) {
            return approveMutexes;
        }
        for (DynamicObject mutex : mutexes) {
            approveMutexes.add(createApproveMutex(mutex));
        }
        return approveMutexes;
    }

    /**
     * 查询唯一的一张审批锁单
     *
     * @param qFilter
     * @return
     */
    private ApproveMutex getApproveMutex(QFilter qFilter) {
        // Returns null when no id matches or when the record for that id cannot be loaded.
        Object id = CentralAppBillService.getInstance().getIdSingle(qFilter, "eb_centralappmutex");
        if (id == null) {
            return null;
        }
        DynamicObject mutex = BusinessDataServiceHelper.loadSingle(id, "eb_centralappmutex");
        if (mutex == null) {
            return null;
        }
        return createApproveMutex(mutex);
    }

    /**
     * 获取模型下的审批锁单
     *
     * @param modelId
     * @return
     */
    public List<ApproveMutex> getApproveMutexes(Long modelId) {
        // Matches every lock record of the model, whatever its bill, node or approver.
        QFilter qFilter = new QFilter("model", "=", modelId);
        return getApproveMutexes(qFilter);
    }

    /**
     * 获取指定的审批环节对象审批操作人的锁对象
     *
     * @param billNo
     * @param nodeNumber
     * @param approverId
     * @param uniqueKey
     * @return
     */
    public ApproveMutex getApproveMutexes(String billNo, String nodeNumber, Long approverId, String uniqueKey) {
        // The four conditions are joined with AND, naming one approver's lock on one node of one
        // bill for a given unique key; releaseMutex uses the same filter.
        QFilter qFilter = new QFilter("billno", "=", billNo);
        qFilter.and(new QFilter("nodenumber", "=", nodeNumber));
        qFilter.and(new QFilter("approver", "=", approverId));
        qFilter.and(new QFilter("uniquekey", "=", uniqueKey));
        return getApproveMutex(qFilter);

    }

    /**
     * 锁单动态对象转换为审批锁对象
     *
     * @param mutex
     * @return
     */
    private ApproveMutex createApproveMutex(DynamicObject mutex) {
        if (mutex == null) {
            return null;
        }
        ApproveMutex approveMutex = new ApproveMutex();
        approveMutex.setBillNo(mutex.getString("billno"));
        approveMutex.setNodeNumber(mutex.getString("nodenumber"));
        approveMutex.setNodeName(mutex.getString("nodename"));
        String schemeJson = mutex.getString("schemes");
        // schemes is stored as JSON and read back as a set.
        Set<Long> schemes = SerializationUtils.fromJsonString(schemeJson, Set.class);
        approveMutex.setCentralSchemes(schemes);
        approveMutex.setModelId(mutex.getLong("model.id"));
        approveMutex.setApproverId(mutex.getLong("approver.id"));
        approveMutex.setCreateDate(mutex.getDate("createdate"));
        approveMutex.setUniqueKey(mutex.getString("uniquekey"));
        return approveMutex;
    }

    /**
     * 释放审批对象的审批锁
     *
     * @param billNo
     * @param nodeNumber
     * @param approverId
     * @param uniqueKey
     */
    public void releaseMutex(String billNo, String nodeNumber, Long approverId, String uniqueKey) {
        // Deletes every lock record that matches the same four-field filter used by the lookup
        // above, so the lock found there is the one removed.
        QFilter qFilter = new QFilter("billno", "=", billNo);
        qFilter.and(new QFilter("nodenumber", "=", nodeNumber));
        qFilter.and(new QFilter("approver", "=", approverId));
        qFilter.and(new QFilter("uniquekey", "=", uniqueKey));
        DeleteServiceHelper.delete("eb_centralappmutex", new QFilter[]{qFilter});
    }


}
