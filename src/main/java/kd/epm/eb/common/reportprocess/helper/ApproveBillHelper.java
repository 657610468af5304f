package kd.epm.eb.common.reportprocess.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * Central (split) approval bills: a main bill is split into child bills (splitbilltype, parentbillid); the
 * sort value ("sortval") keeps the children right after their main bill and reject bills after their source.
 */
public class ApproveBillHelper {

    /**
     * The approval-bill entity that every query here reads and every save writes.
     */
    private static final String BILL = "eb_approvebill";

    private ApproveBillHelper() {
    }

    /** The bills among those ids that are central child bills. */
    public static Set<Long> filterCentralBill(Set<Long> billIds) {
        // Keeps the order of the query result.
        Set<Long> result = new LinkedHashSet<>(16);
        // Null or empty input skips the query and gives an empty set.
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        // Ids that are not child bills, or that do not exist, are left out.
        for (DynamicObject row : QueryServiceHelper.query(BILL, "id,splitbilltype", new QFilter[]{
                new QFilter("id", "in", billIds), new QFilter("splitbilltype", "=", CentralBillType.Child.getNumber())})) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    public static boolean isCentralApproveBill(Long billId) {
        // A null id is never central, and no query is made for it.
        return billId != null && QueryServiceHelper.exists(BILL, new QFilter[]{new QFilter("id", "=", billId),
                new QFilter("splitbilltype", "=", CentralBillType.Child.getNumber())});
    }

    /** Child bill id to its main bill, for the central child bills among those ids. */
    public static Map<Long, Long> getParentApproveBills(Set<Long> billIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(BILL, "id,parentbillid", new QFilter[]{new QFilter("id", "in", billIds)})) {
            long parent = row.getLong("parentbillid");
            // A bill whose parentbillid is 0 has no main bill and is left out, so the map holds
            // only children.
            if (parent != 0L) {
                result.put(row.getLong("id"), parent);
            }
        }
        return result;
    }

    /** The child bills of a main bill, not discarded. */
    public static List<ApproveBillInfo> getSubApproveBillList(Long parentBillId) {
        // Discarded children are left out; a main bill with no children gives an empty list, never
        // null.
        List<ApproveBillInfo> list = getSubApproveBillLists(new LinkedHashSet<>(Arrays.asList(parentBillId)), false).get(parentBillId);
        return list == null ? new ArrayList<>(0) : list;
    }

    /** Main bill id to its child bills; discarded children count only with withDiscard. */
    public static Map<Long, List<ApproveBillInfo>> getSubApproveBillLists(Set<Long> parentBillIds, boolean withDiscard) {
        Map<Long, List<ApproveBillInfo>> result = new HashMap<>(16);
        if (parentBillIds == null || parentBillIds.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("parentbillid", "in", parentBillIds));
        // Without withDiscard, discarded children are filtered out in the query itself.
        if (!withDiscard) {
            filters.add(new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(BILL, "*", filters.toArray(new QFilter[0]))) {
            ApproveBillInfo info = ApproveBillQuery.toInfo(bill);
            // Children are grouped by their parent id, so a main bill with no children has no key
            // in the map.
            result.computeIfAbsent(info.getParentBillId(), k -> new ArrayList<>(8)).add(info);
        }
        return result;
    }

    /** The child bills of a main bill (the fields are loaded whole). */
    public static DynamicObject[] loadCentralBillObj(Long parentBillId, String fields) {
        // Unlike getSubApproveBillList, this includes discarded children, since there is no status
        // filter.
        return BusinessDataServiceHelper.load(BILL, fields, new QFilter[]{new QFilter("parentbillid", "=", parentBillId)});
    }

    /** The state of one bill; null when it does not exist. */
    public static ApproveBillInfo queryBill(Long billId) {
        // A null id gives null without loading anything.
        DynamicObject bill = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, BILL);
        return bill == null ? null : ApproveBillQuery.toInfo(bill);
    }

    /**
     * The report processes of the templates and orgs for the model, period, data type and version; with
     * withoutBill only those that are not in an approval bill yet.
     */
    public static List<ReportProcess> getNotApproveBillProcessList(Long modelId, Long viewId, Long periodId, Long dataTypeId,
                                                                   Long versionId, Set<Long> templateIds, Set<Long> entityIds,
                                                                   boolean withoutBill) {
        List<ReportProcess> result = new ArrayList<>(16);
        // With no templates or no orgs nothing can match, so the query is skipped.
        if (templateIds == null || templateIds.isEmpty() || entityIds == null || entityIds.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("template", "in", templateIds));
        filters.add(new QFilter("entity", "in", entityIds));
        // A null period, data type or version puts no limit on that field.
        if (periodId != null) {
            filters.add(new QFilter("period", "=", periodId));
        }
        if (dataTypeId != null) {
            filters.add(new QFilter("datatype", "=", dataTypeId));
        }
        if (versionId != null) {
            filters.add(new QFilter("version", "=", versionId));
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,model,entity,template,period,datatype,version,approvebill",
                filters.toArray(new QFilter[0]))) {
            // With withoutBill, rows already linked to a bill (approvebill not 0) are skipped
            // after the query, not in it.
            if (withoutBill && row.getLong("approvebill") != 0L) {
                continue;
            }
            ReportProcess p = new ReportProcess();
            p.setId(row.getLong("id"));
            p.setModelId(row.getLong("model"));
            p.setEntityId(row.getLong("entity"));
            p.setTemplateId(row.getLong("template"));
            p.setPeriodId(row.getLong("period"));
            p.setDataTypeId(row.getLong("datatype"));
            p.setVersionId(row.getLong("version"));
            p.setApproveBillId(row.getLong("approvebill"));
            result.add(p);
        }
        return result;
    }

    /** A new bill sorts by its own number. */
    public static void setSortVal(DynamicObject bill) {
        String billNo = bill.getString("billno");
        // A bill without a number falls back to its primary key; for example, a bill with pk 42
        // and no billno sorts as "42".
        bill.set("sortval", billNo == null || billNo.isEmpty() ? String.valueOf(bill.getPkValue()) : billNo);
    }

    /** Puts the child bills of a main bill right after it: main sort value, then the child's number. */
    public static void upSortVal4CentralBill(DynamicObject mainBill) {
        // sortValOf may fill the main bill's sort value in memory only, and saving the main bill
        // is left to the caller.
        String base = sortValOf(mainBill);
        DynamicObject[] children = BusinessDataServiceHelper.load(BILL, "id,billno,sortval",
                new QFilter[]{new QFilter("parentbillid", "=", mainBill.getPkValue())});
        for (DynamicObject child : children) {
            // For example, main sort value "B001" and child "B001-1" give "B001.B001-1", which
            // sorts right after "B001" and before "B002".
            child.set("sortval", base + "." + child.getString("billno"));
        }
        // Saves only when there is at least one child.
        if (children.length > 0) {
            SaveServiceHelper.save(children);
        }
    }

    /** Puts the reject bills made from a source bill right after it. */
    public static void upSortVal4RejectBill(DynamicObject sourceBill) {
        String base = sortValOf(sourceBill);
        String sourceNo = sourceBill.getString("billno");
        // Without a source number no reject bill can be matched, so nothing is loaded or saved.
        if (sourceNo == null || sourceNo.isEmpty()) {
            return;
        }
        DynamicObject[] rejects = BusinessDataServiceHelper.load(BILL, "id,billno,sortval,srcbillno",
                new QFilter[]{new QFilter("splitbilltype", "=", CentralBillType.Reject.getNumber()),
                        new QFilter("srcbillno", "like", "%" + sourceNo + "%")});
        for (DynamicObject reject : rejects) {
            // The prefix is the source's sort value, so the reject bills sort right after their
            // source bill.
            reject.set("sortval", base + "." + reject.getString("billno"));
        }
        if (rejects.length > 0) {
            SaveServiceHelper.save(rejects);
        }
    }

    /**
     * Returns the bill's sort value, first filling it from the bill number or the pk when it is
     * empty; the bill is changed in memory only.
     */
    private static String sortValOf(DynamicObject bill) {
        String val = bill.getString("sortval");
        if (val == null || val.isEmpty()) {
            setSortVal(bill);
            val = bill.getString("sortval");
        }
        return val;
    }
}
