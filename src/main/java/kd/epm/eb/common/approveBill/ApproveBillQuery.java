/*
 * Loads approval bills of entity eb_approvebill through BusinessDataServiceHelper and turns them
 * into ApproveBillSubMitDim or ApproveBillInfo values. Queries by dimension go through dimFilters,
 * which adds an equality filter for each set, nonzero id of model, org, period, data type and
 * version, plus one status filter that by default excludes discarded bills. The status-range
 * overload of getApproveBillInfos builds its status list, loads the bills and hands them to the
 * other overload, which keeps only bills sharing a template with the dimension. refId turns
 * reference objects, numbers or numeric strings into Long ids for both conversions.
 */
package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;

/**
 * Reads approval bills (entity eb_approvebill) and the dimensions they were submitted with.
 */
public class ApproveBillQuery {

    /**
     * Built eagerly; the class holds no fields, so the shared instance carries no state between
     * calls.
     */
    private static final ApproveBillQuery INSTANCE = new ApproveBillQuery();

    private ApproveBillQuery() {
    }

    public static ApproveBillQuery getInstance() {
        return INSTANCE;
    }

    /** The approval bills of those ids. */
    public DynamicObject[] queryBillInfsByIds(Set<Long> billIds) {
        // Returns an empty array instead of calling load when there is nothing to ask for.
        if (billIds == null || billIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(billIds.toArray(), ApproveBillCommon.APPROVE_BILL);
    }

    /** The approval bills, not discarded, submitted with the same model, org, period, data type and version. */
    public DynamicObject[] queryBillInfs(ApproveBillSubMitDim dim) {
        // Passing null as extra makes dimFilters add billstatus != discard, so discarded bills
        // never come back from this method.
        return BusinessDataServiceHelper.load(ApproveBillCommon.APPROVE_BILL, "*", dimFilters(dim, null));
    }

    /** Bill id to the dimensions each bill was submitted with, in the order given. */
    public Map<Long, ApproveBillSubMitDim> getApproveBillSubMitDims(List<DynamicObject> bills) {
        Map<Long, ApproveBillSubMitDim> result = new LinkedHashMap<>(16);
        if (bills == null) {
            return result;
        }
        // A bill whose id was already seen replaces the earlier entry while keeping the earlier
        // position in the map.
        for (DynamicObject bill : bills) {
            ApproveBillSubMitDim dim = new ApproveBillSubMitDim();
            dim.setModelId(refId(bill.get("modelid")));
            dim.setBizModelId(refId(bill.get("bizmodelid")));
            dim.setOrgId(refId(bill.get("eborgid")));
            dim.setViewId(refId(bill.get("orgviewid")));
            dim.setYearPeriodId(refId(bill.get("dim_period")));
            dim.setDataTypeId(refId(bill.get("dim_datatype")));
            dim.setVersionId(refId(bill.get("dim_version")));
            dim.setSelectOrg(refId(bill.get("selectorg")));
            dim.setCommitType(bill.getString("committype"));
            // Entries without a template reference are skipped, and repeated templates collapse to
            // one in first-seen order.
            Set<Long> tempIds = new LinkedHashSet<>(8);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    Long tempId = refId(entry.get("tempid"));
                    if (tempId != null) {
                        tempIds.add(tempId);
                    }
                }
            }
            dim.setTempIds(tempIds);
            result.put(bill.getLong("id"), dim);
        }
        return result;
    }

    /** Bill id to the state of each given bill that holds at least one of the dimension's templates. */
    public Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitDim dim, DynamicObject[] bills) {
        Map<Long, ApproveBillInfo> result = new LinkedHashMap<>(16);
        if (bills == null) {
            return result;
        }
        // A null dimension or an empty template set means no template filter, so every given bill
        // is kept.
        Set<Long> tempIds = dim == null ? null : dim.getTempIds();
        for (DynamicObject bill : bills) {
            ApproveBillInfo info = toInfo(bill);
            // Example: with dimension templates {5, 7}, a bill holding {7, 9} is kept and one
            // holding {8} is skipped.
            if (tempIds != null && !tempIds.isEmpty() && !containsAny(info.getTemplates(), tempIds)) {
                continue;
            }
            result.put(info.getBillId(), info);
        }
        return result;
    }

    /**
     * Bill id to the state of the bills submitted with the dimension's model, period, data type and version for
     * its org, whose status is at least the given step (1 saved, 2 submitted, 3 audited); with withDiscard the
     * discarded bills count too.
     */
    public Map<Long, ApproveBillInfo> getApproveBillInfos(ApproveBillSubMitDim dim, int minStatus, boolean withDiscard) {
        List<String> statuses = new ArrayList<>(5);
        ApproveBillStatus[] steps = {ApproveBillStatus.SAVE, ApproveBillStatus.SUBMIT, ApproveBillStatus.AUDIT};
        // Math.max clamps to the first step. Example: minStatus 2 adds the SUBMIT and AUDIT
        // numbers; 0 or 1 adds all three; anything above 3 adds none, leaving only the discard
        // number when withDiscard is true.
        for (int i = Math.max(1, minStatus); i <= steps.length; i++) {
            statuses.add(steps[i - 1].getNumber());
        }
        if (withDiscard) {
            statuses.add(ApproveBillStatus.DISCARD.getNumber());
        }
        // This status filter replaces dimFilters' default, which is why discarded bills appear
        // only when withDiscard added their number.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ApproveBillCommon.APPROVE_BILL, "*",
                dimFilters(dim, new QFilter("billstatus", "in", statuses)));
        return getApproveBillInfos(dim, bills);
    }

    /**
     * With a null dim only the status filter is built, so the query matches every bill in those
     * statuses.
     */
    private QFilter[] dimFilters(ApproveBillSubMitDim dim, QFilter extra) {
        List<QFilter> filters = new ArrayList<>(8);
        if (dim != null) {
            addEq(filters, "modelid", dim.getModelId());
            addEq(filters, "eborgid", dim.getOrgId());
            addEq(filters, "dim_period", dim.getYearPeriodId());
            addEq(filters, "dim_datatype", dim.getDataTypeId());
            addEq(filters, "dim_version", dim.getVersionId());
        }
        filters.add(extra != null ? extra : new QFilter("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber()));
        return filters.toArray(new QFilter[0]);
    }

    private static void addEq(List<QFilter> filters, String field, Long value) {
        // Null and 0 both count as unset, so a zero id never narrows the query.
        if (value != null && value != 0L) {
            filters.add(new QFilter(field, "=", value));
        }
    }

    /** The state of one approval bill. */
    public static ApproveBillInfo toInfo(DynamicObject bill) {
        ApproveBillInfo info = new ApproveBillInfo();
        info.setBillId(bill.getLong("id"));
        info.setBillStatus(bill.getString("billstatus"));
        info.setNodeId(bill.getString("auditnode"));
        Long parent = refId(bill.get("parentbillid"));
        info.setParentBillId(parent);
        // An unknown or empty split type is stored as Normal, while centralBill below compares the
        // raw lookup and is true only for Child.
        CentralBillType type = CentralBillType.getTypeByNumber(bill.getString("splitbilltype"));
        info.setCentralBillType(type == null ? CentralBillType.Normal : type);
        info.setCentralBill(type == CentralBillType.Child);
        info.setSplitVersion(bill.getInt("splitversion"));
        Set<Long> temps = new LinkedHashSet<>(8);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Long tempId = refId(entry.get("tempid"));
                if (tempId != null) {
                    temps.add(tempId);
                }
            }
        }
        info.setTemplates(temps);
        return info;
    }

    /**
     * Returns false when a is null; b is iterated directly and must not be null, which the caller
     * ensures by testing tempIds first.
     */
    private static boolean containsAny(Set<Long> a, Set<Long> b) {
        if (a == null) {
            return false;
        }
        for (Long x : b) {
            if (a.contains(x)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reference objects give their primary key, numbers are narrowed with longValue, and other
     * values are parsed from their string form; null and the empty string give null. Example: 12L
     * gives 12, "34" gives 34, a referenced row with primary key 56 gives 56, and 3.7 is truncated
     * to 3. A string that is not a whole number throws NumberFormatException.
     */
    static Long refId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : Long.valueOf(String.valueOf(pk));
        }
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }
}
