/*
 * Moves member-permission records between the stored main and entry tables and the in-memory
 * DimMembPermRecord and DimMembPermDetailRecord objects. A read runs two queries: first the main
 * rows of one model and group, then every entry of those records, each placed into its row's array
 * at index seq. Saving new records stores the main rows first, so their generated ids exist before
 * saveDetailRecord writes the entries that point to them. The two update methods load single
 * entries by id and change only the view, or the view and the member.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The stored member-permission records: main records (eb_dimmembperm: model, bizmodel, permgroup,
 * dimnums, permtype, user) and their members (eb_dimmembpermentry: record, row, seq, memberid,
 * viewid, ismember, range).
 */
public final class MembPermRecordUtil {

    static final String MAIN = "eb_dimmembperm";
    static final String DETAIL = "eb_dimmembpermentry";

    private MembPermRecordUtil() {
    }

    /** The records of the model in the group, by id, with their rows. */
    public static Map<Long, DimMembPermRecord> readMainRecordByModel(Long modelId, PermGroupEnum group) {
        // LinkedHashMap keyed by id; the query orders by id, so iteration follows ascending id.
        Map<Long, DimMembPermRecord> records = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(MAIN, "id,model,bizmodel,permgroup,dimnums,permtype,user",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("permgroup", "=", group.getNumber())}, "id")) {
            DimMembPermRecord r = new DimMembPermRecord();
            r.setId(row.getLong("id"));
            r.setModelId(modelId);
            r.setBizModelId(IDUtils.toLong(row.get("bizmodel")));
            r.setPermGroup(row.getString("permgroup"));
            r.setDimNumsStr(row.getString("dimnums"));
            r.setPermType(row.getInt("permtype"));
            r.setUserId(IDUtils.toLong(row.get("user")));
            records.put(r.getId(), r);
        }
        // With no records the entry query is skipped, so no in-filter over an empty key set is
        // ever built.
        if (records.isEmpty()) {
            return records;
        }
        // Ordering by row then seq means each row's array is created at that row's first entry and
        // then filled in seq order.
        for (DynamicObject row : QueryServiceHelper.query(DETAIL, "id,record,row,seq,memberid,viewid,ismember,range",
                new QFilter[]{new QFilter("record", "in", records.keySet())}, "row,seq")) {
            // The entries were filtered on the keys of records, so each entry's record is in the
            // map.
            DimMembPermRecord r = records.get(IDUtils.toLong(row.get("record")));
            // Array width is the count of dimensions in the record's list, duplicates included;
            // for example "A!B!C" gives 3, so seq 0 to 2 are kept.
            int width = DimMembPermUtil.getDimShortNumsByStr(r.getDimNumsStr(), false).size();
            DimMembPermDetailRecord d = new DimMembPermDetailRecord();
            d.setEntryId(row.getLong("id"));
            d.setRow(row.getInt("row"));
            d.setSeq(row.getInt("seq"));
            d.setMemberId(IDUtils.toLong(row.get("memberid")));
            d.setViewId(IDUtils.toLong(row.get("viewid")));
            // A null ismember is read as a member, so only a stored false marks a property value.
            d.setMember(row.get("ismember") == null || row.getBoolean("ismember"));
            d.setRange(row.getInt("range"));
            // Math.max gives a record with an empty dimension list a one-slot array, so seq 0
            // still fits.
            DimMembPermDetailRecord[] members = r.getAllDetailRecords().computeIfAbsent(d.getRow(),
                    k -> new DimMembPermDetailRecord[Math.max(width, 1)]);
            // A seq outside the width is dropped, for example seq 3 on a width-3 row; a later
            // entry with the same row and seq overwrites the earlier one.
            if (d.getSeq() >= 0 && d.getSeq() < members.length) {
                members[d.getSeq()] = d;
            }
        }
        return records;
    }

    /** Saves new records with their rows. */
    public static void savePermRecord(List<DimMembPermRecord> records) {
        List<DynamicObject> mains = new ArrayList<>(records.size());
        for (DimMembPermRecord r : records) {
            DynamicObject main = BusinessDataServiceHelper.newDynamicObject(MAIN);
            main.set("model", r.getModelId());
            main.set("bizmodel", r.getBizModelId());
            main.set("permgroup", r.getPermGroup());
            main.set("dimnums", r.getDimNumsStr());
            main.set("permtype", r.getPermType());
            main.set("user", r.getUserId());
            mains.add(main);
        }
        // All main rows are saved in one call, so each gets its id before any entry refers to it.
        SaveServiceHelper.save(mains.toArray(new DynamicObject[0]));
        // The saved objects keep list order, so index i pairs each record with its stored row; the
        // id is set back on the caller's own record objects.
        for (int i = 0; i < records.size(); i++) {
            records.get(i).setId(mains.get(i).getLong("id"));
        }
        // new records have no stored rows yet: nothing to drop
        saveDetailRecord(records, true);
    }

    /**
     * Saves the rows of the records. With keepOthers the rows are added beside the records'
     * stored rows (the caller numbers them above those); without it the stored rows are dropped first.
     */
    public static void saveDetailRecord(List<DimMembPermRecord> records, boolean keepOthers) {
        List<DynamicObject> details = new ArrayList<>();
        for (DimMembPermRecord r : records) {
            // Without keepOthers each record's stored entries are deleted, one delete per record,
            // before any new entry is saved.
            if (!keepOthers) {
                DeleteServiceHelper.delete(DETAIL, new QFilter[]{new QFilter("record", "=", r.getId())});
            }
            for (Map.Entry<Integer, DimMembPermDetailRecord[]> e : r.getAllDetailRecords().entrySet()) {
                DimMembPermDetailRecord[] members = e.getValue();
                // The stored seq is the array index, not the detail's own seq field, so the slot
                // position is what gets written.
                for (int seq = 0; seq < members.length; seq++) {
                    DimMembPermDetailRecord d = members[seq];
                    // Empty slots are skipped, so a row whose slots are all null writes nothing.
                    if (d == null) {
                        continue;
                    }
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(DETAIL);
                    obj.set("record", r.getId());
                    obj.set("row", e.getKey());
                    obj.set("seq", seq);
                    obj.set("memberid", d.getMemberId());
                    obj.set("viewid", d.getViewId());
                    obj.set("ismember", d.isMember());
                    obj.set("range", d.getRange());
                    details.add(obj);
                }
            }
        }
        // One save covers the entries of every record; nothing is saved when no slot was filled.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
    }

    /** Sets the view of rows' members: each item is {view id, entry id}. */
    public static void updateDetailRecord4View(List<Object[]> items) {
        update(items, false);
    }

    /** Sets the view and member of rows' members: each item is {view id, member id, entry id}. */
    public static void upDetailRecord4ViewAndMember(List<Object[]> items) {
        update(items, true);
    }

    /**
     * Item layout depends on withMember: the view id is always first and the entry id is last, at
     * index 1 or 2.
     */
    private static void update(List<Object[]> items, boolean withMember) {
        List<DynamicObject> changed = new ArrayList<>(items.size());
        for (Object[] item : items) {
            Object entryId = withMember ? item[2] : item[1];
            // Each entry is loaded on its own; an id that loads nothing is skipped without error.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(entryId, DETAIL);
            if (obj == null) {
                continue;
            }
            obj.set("viewid", item[0]);
            if (withMember) {
                obj.set("memberid", item[1]);
            }
            changed.add(obj);
        }
        // All changed entries are saved in one call at the end.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
