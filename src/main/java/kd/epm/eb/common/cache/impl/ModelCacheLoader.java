/*
 * Static readers that turn rows of the store into cache objects for one model, keeping no state
 * between calls. loadDimensions reads the dimension rows in sequence and gives each Dimension a
 * loader that calls loadMembers. loadMembers fills the base tree and, for dimensions that have
 * views, calls loadViews, which registers each View with its own loader calling loadViewMembers.
 * That last step rewrites view-row ids into base member ids, so view trees and base trees share
 * member ids. loadDataset, loadBusModelViewRows and loadViewGroupViews are separate reads by id.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Reads a model's dimensions, member trees, views, datasets and business models from the store.
 */
public final class ModelCacheLoader {

    private static final String MEMBER_FIELDS = "id,number,name,longnumber,parent,level,isleaf,dseq,aggoprt,"
            + "storagetype,datatype,dataset,shownumber,simplename,membersource,use,audittrailuse,disable,noleafstorage";

    private ModelCacheLoader() {
    }

    /** The id a reference field holds (the referenced object's id, or the id itself); 0 when empty. */
    public static Long refId(DynamicObject row, String field) {
        // A null row gives 0 instead of failing, so callers test against 0L to mean that nothing
        // is referenced.
        return row == null ? 0L : CacheRows.toId(row.get(field));
    }

    /** The model head from epm_model. */
    public static Model loadModel(Long modelId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        if (obj == null) {
            return null;
        }
        Model model = Model.of(obj);
        // The id is set from the argument after Model.of, so the head carries the id it was looked
        // up by, whatever Model.of read from the id field.
        model.setId(modelId);
        return model;
    }

    /** The dimensions of the model in sequence, each filling its members and views on first use. */
    public static List<Dimension> loadDimensions(Long modelId) {
        // Sorting by dseq makes the list order the dimension sequence.
        DynamicObjectCollection rows = QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,membermodel,membertable,issysdimension,dseq,fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
        List<Dimension> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Dimension dim = new Dimension(CacheRows.toId(row.get("id")), row.getString("name"), row.getString("number"));
            dim.setModelId(modelId);
            dim.setShortNumber(CacheRows.toStr(row.get("shortnumber")));
            String memberModel = CacheRows.toStr(row.get("membermodel"));
            String memberTable = CacheRows.toStr(row.get("membertable"));
            // A dimension row without its member entity / table keeps its members where its number says.
            dim.setMemberModel(memberModel == null || memberModel.isEmpty()
                    ? SysDimensionEnum.getMemberTreemodelByNumber(dim.getNumber()) : memberModel);
            dim.setMemberTable(memberTable == null || memberTable.isEmpty()
                    ? SysDimensionEnum.getMemberTableByNumber(dim.getNumber()) : memberTable);
            dim.setFieldMapped(CacheRows.toStr(row.get("fieldmapped")));
            SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(dim.getNumber());
            // A dimension is a system one when its row says so, or when its number matches a
            // SysDimensionEnum entry other than Project; Project counts only through the row's
            // flag. System dimensions are also marked preset.
            boolean sysDim = CacheRows.toBool(row.get("issysdimension")) || (sys != null && sys != SysDimensionEnum.Project);
            dim.setSysDim(sysDim);
            dim.setPreset(sysDim);
            // The enum's short number is used only when the row gave none.
            if (dim.getShortNumber() == null && sys != null) {
                dim.setShortNumber(sys.getShortNumber());
            }
            dim.setSeq(CacheRows.toInt(row.get("dseq")));
            // The lambda keeps modelId and this dimension, so the members are read later through
            // loadMembers.
            dim.setLoader(() -> loadMembers(modelId, dim));
            list.add(dim);
        }
        return list;
    }

    /** Fills the dimension's base tree from its member-tree entity and registers its views. */
    static void loadMembers(Long modelId, Dimension dim) {
        String entity = dim.getMemberModel();
        boolean account = SysDimensionEnum.Account.getNumber().equals(dim.getNumber());
        // Only the Account dimension reads the debit/credit direction, which goes into an
        // AccountMember.
        String fields = account ? MEMBER_FIELDS + ",drcrdirect" : MEMBER_FIELDS;
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        // For epm_userdefinedmembertree the rows are also narrowed to this dimension; every other
        // member entity is filtered by model alone.
        if ("epm_userdefinedmembertree".equals(entity)) {
            filters.add(new QFilter("dimension", "=", dim.getId()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters.toArray(new QFilter[0]), "dseq");
        List<Member> members = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Member m;
            if (account) {
                AccountMember am = new AccountMember();
                am.load(row);
                am.setDirection(CacheRows.toInt(row.get("drcrdirect")));
                m = am;
            } else {
                m = new Member();
                m.load(row);
            }
            members.add(m);
        }
        dim.setMembers(members);
        // Views are registered only for dimensions whose number SysDimensionEnum.dimHasView
        // accepts; the others keep just the base tree.
        if (SysDimensionEnum.dimHasView(dim.getNumber())) {
            loadViews(modelId, dim);
        }
    }

    /** Registers the views of the dimension (default view: source "1"), each loading its members on first use. */
    static void loadViews(Long modelId, Dimension dim) {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dimensionview", "id,number,name,source",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dim.getId())}, "source desc");
        for (DynamicObject row : rows) {
            View view = new View(CacheRows.toId(row.get("id")), row.getString("number"), row.getString("name"));
            view.setSource(CacheRows.toStr(row.get("source")));
            view.setLoader(() -> loadViewMembers(dim, view));
            dim.addView(view);
            // The first view with source "1" becomes the default, and only while no default is
            // set, so a later source-"1" view does not replace it.
            if (dim.getDefaultViewId() == 0L && "1".equals(view.getSource())) {
                dim.setDefaultViewId(view.getId());
            }
        }
    }

    /** Fills the view's tree from eb_viewmember: a row's parent is the id of its parent's row. */
    static void loadViewMembers(Dimension dim, View view) {
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_viewmember",
                "id,memberid,number,name,longnumber,parent,level,isleaf,dseq,aggoprt,storagetype,datatype,dataset,shownumber,simplename,membersource,disable",
                new QFilter[]{new QFilter("view", "=", view.getId())}, "dseq");
        // Maps each view row id to the base member id chosen for it; the parent column holds the
        // parent's row id, which the second pass must translate.
        Map<Long, Long> memberIdByVid = new HashMap<>(rows.size());
        List<ViewMember> members = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ViewMember vm = new ViewMember();
            vm.load(row);
            Long vid = vm.getId();
            Long memberId = refId(row, "memberid");
            // With no memberid, the base member is found by number; if the base tree has none, the
            // row id itself stands as the member id.
            if (memberId == 0L) {
                Member base = dim.getMember(vm.getNumber());
                memberId = base == null ? vid : base.getId();
            }
            vm.setVid(vid);
            // The parent read from the row is a row id, so it is kept as the parent vid before the
            // ids are rewritten below.
            vm.setParentVid(vm.getParentId());
            vm.setId(memberId);
            vm.setViewId(view.getId());
            vm.setDimension(dim);
            memberIdByVid.put(vid, memberId);
            members.add(vm);
        }
        // A second pass is needed because a parent's row may come after its child. Example: row 11
        // has parent 10 and row 10 maps to member 500, so row 11 gets parent 500; a parent vid
        // found in no row gives 0.
        for (ViewMember vm : members) {
            Long parentMemberId = memberIdByVid.get(vm.getParentVid());
            vm.setParentId(parentMemberId == null ? 0L : parentMemberId);
        }
        view.setMembers(members);
    }

    /** The dataset with its business model and dimensions (multi-select field "datasetdim"). */
    public static Dataset loadDataset(Long datasetId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        if (obj == null) {
            return null;
        }
        Dataset ds = Dataset.of(obj);
        Object dims = obj.get("datasetdim");
        // The dimension list is replaced only when datasetdim is a collection; each entry yields
        // fbasedataid when present, else its own id, and zero ids are dropped.
        if (dims instanceof DynamicObjectCollection) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) dims) {
                Object base = d.get("fbasedataid");
                Long id = base != null ? CacheRows.toId(base) : CacheRows.toId(d);
                if (id != 0L) {
                    ids.add(id);
                }
            }
            ds.setDimensionIdList(ids);
        }
        return ds;
    }

    /** The view rows (entry "viewentry": dimension, view, viewgroup) of a business model by dimension id. */
    public static Map<Long, DynamicObject> loadBusModelViewRows(Long busModelId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(busModelId, "eb_businessmodel");
        if (obj == null) {
            return Collections.emptyMap();
        }
        // Entry order is kept; a later row for the same dimension replaces an earlier one, and
        // rows with no dimension are skipped.
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : obj.getDynamicObjectCollection("viewentry")) {
            Long dimId = refId(row, "dimension");
            if (dimId != 0L) {
                rows.put(dimId, row);
            }
        }
        return rows;
    }

    /** The views of a view group, in creation order. */
    public static List<Long> loadViewGroupViews(Long viewGroupId) {
        List<Long> ids = new ArrayList<>();
        // A null or 0 group returns an empty list without a query; otherwise ids come in ascending
        // id order.
        if (viewGroupId == null || viewGroupId == 0L) {
            return ids;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dimensionview", "id",
                new QFilter[]{new QFilter("viewgroup", "=", viewGroupId)}, "id");
        for (DynamicObject row : rows) {
            ids.add(CacheRows.toId(row.get("id")));
        }
        return ids;
    }
}
