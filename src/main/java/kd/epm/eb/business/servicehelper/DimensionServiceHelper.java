/*
 * Static helpers that create, look up and number dimension, member and view records for a planning
 * model, using the platform's ORM query, load and save services plus a few direct SQL reads. Most
 * methods build a filter on the model id, optionally narrowed by dimension, view, parent or
 * longnumber, then run one query and return rows, ids or maps. Factory methods such as
 * createICEntity, createOffsetEntry and createCurrencyMember fill a new member in memory; only
 * getOrNewICBaseMember, updateIcEntityParentIsLeaf and afterCreateDim save anything. Sibling order
 * comes from getMaxDSeq and getDSeq, and subtree queries rely on longnumber being the parent's
 * longnumber plus "!" plus the member's number.
 */
package kd.epm.eb.business.servicehelper;

import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.TemplateServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * description: 公用维度加载类
 *
 */
public class DimensionServiceHelper {

    /**
     * 需要用到的f7字段
     */
    public final static String FIELDS = "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel";

    /**
     * 填充公用维度对象的值
     */
    public static void initDimensionDyObject(DynamicObject dy) {
        // Marks the record with status "C" and enabled, then fills the audit fields with the
        // current user and time.
        dy.set("status", "C");
        dy.set("enable", "1");
        initCommonDyObject(dy);
    }

    /**
     * Same as the one-argument form, but takes the creator and timestamp from the caller; either
     * may be null and then defaults as in initCommonDyObject.
     */
    public static void initDimensionDyObject(DynamicObject dy, DynamicObject user, Date createTime) {
        dy.set("status", "C");
        dy.set("enable", "1");
        initCommonDyObject(dy, user, createTime);
    }

    /**
     * Passes nulls so both the user and the time fall back to their defaults.
     */
    public static void initCommonDyObject(DynamicObject dy) {
        initCommonDyObject(dy, null, null);
    }

    /**
     * Creator and modifier share one user, and createtime and modifytime share one instant, so a
     * new record starts out unmodified.
     */
    public static void initCommonDyObject(DynamicObject dy, DynamicObject user, Date createTime) {
        // A null createTime is replaced with the current time.
        if (createTime == null) {
            createTime = getCurrentDate();
        }
        dy.set("createtime", createTime);
        dy.set("modifytime", createTime);

        // With no user given, a bos_user object holding only the current user's id is built, which
        // is enough to set the reference fields.
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", UserUtils.getUserId());
        }
        dy.set("creator", user);
        dy.set("modifier", user);
    }

    /**
     * 对维度与模型做数据关联
     */
    public static void initDimensionAndModel(DynamicObject dy, long modelid, long dimensionId) {
        // Only the id is set on each reference object, so the record points at the existing model
        // and dimension without loading them.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("id", modelid);
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dimension.set("id", dimensionId);
        dy.set("model", model);
        dy.set("dimension", dimension);
    }

    /**
     * 获取当前日期
     *
     */
    private static Date getCurrentDate() {
        // Reading local time and converting it back through the system zone gives the current
        // instant as a Date.
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        return Date.from(instant);
    }

    /**
     * 树模型-获取下一个序号（当前最大序号+1）
     */
    public static int getDSeq(long memberId, String entityNumber) {
        // Uses view id 0, so no view filter is added. With no children under memberId, getMaxDSeq
        // returns 0 and the first child gets 1.
        return getMaxDSeq(memberId, entityNumber, 0L) + 1;
    }

    /**
     * Next sibling sequence under memberId, limited to one view when entityNumber is eb_viewmember
     * and viewId is not 0.
     */
    public static int getDSeq(long memberId, String entityNumber, long viewId) {
        return getMaxDSeq(memberId, entityNumber, viewId) + 1;
    }

    /**
     * Returns the largest dseq among the children of memberId, or 0 when there are none.
     */
    public static int getMaxDSeq(long memberId, String entityNumber, long viewId) {
        QFBuilder builder = new QFBuilder();
        builder.add("parent", "=", memberId);
        // The view filter is only added for view members, because only those rows are scoped by
        // view; other entities ignore viewId.
        if ("eb_viewmember".equals(entityNumber)){
            if (viewId != 0L){
                builder.add("view", "=", viewId);
            }
        }

        int seq = 0;
        // Sorting by dseq descending with a row limit of 1 reads only the top value. Example:
        // children with dseq 1, 2 and 5 return 5.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getMaxDSeq", entityNumber, "dseq", builder.toArrays(), "dseq desc", 1)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                seq = row.getInteger("dseq");
            }
        }
        return seq;
    }

    /**
     * 维度-获取下一个序号（当前最大序号+1）
     */
    public static int getDimSeq(long modelId) {
        // Sequence for a new dimension in the model: the highest existing dseq plus one, or 1 when
        // the model has no dimensions.
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter[] qFilters = new QFilter[]{qFilter};

        // The rows come back sorted by dseq ascending, so the last row holds the largest value.
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", "dseq",
                qFilters, "dseq");

        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            }

            // Example: dimensions with dseq 1, 2 and 7 give 8.
            return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        }
        return 1;
    }



    /**
     * 按顺序取最新的mapped
     */
    public static String getMappedSeq(long modelId) {
        // Gathers the fieldmapped columns already used by the model's non-system dimensions so an
        // unused one can be picked.
        Set<String> mapSet = new HashSet<>(16);
        // Plain SQL against the dimension table, filtered on the model and on fissysdimension =
        // '0', so system dimensions never block a slot.
        String sql = "select ffieldmapped from t_eb_dimension where fmodelid = ? and fissysdimension = '0'";
        try (final DataSet ds = DB.queryDataSet("queryFieldMapped", BgBaseConstant.epm, sql, new Object[]{modelId});) {
            if (ds != null) {
                for (Row row : ds) {
                    mapSet.add(row.getString("ffieldmapped"));
                }
            }
        }
        String fieldmapped = "dim1";
        // Tries dim1, dim2 and upward and keeps the first name not in use. Example: if dim1 and
        // dim2 are used but dim3 is free, the result is dim3.
        for (int i = 1; i < 50; i++) {
            String tmpStr = "dim" + i;
            if (!mapSet.contains(tmpStr)) {
                fieldmapped = tmpStr;
                break;
            }
        }
        return fieldmapped;
    }

    /**
     * 维度编码查找维度
     */
    public static DynamicObject queryDimensionByNumber(Long modelid, String selectFields, String dimsionNumber) {
        // Loads the full entity through BusinessDataServiceHelper rather than a query row, limited
        // to the requested fields, matched by model and number.
        QFilter filter1 = new QFilter("model", QCP.equals, modelid);
        QFilter[] filters = new QFilter[]{filter1, new QFilter("number", QCP.equals, dimsionNumber)};
        return BusinessDataServiceHelper.loadSingle("epm_dimension", selectFields, filters);
    }

    /* 根据id获取维度 */
    public static DynamicObject queryDimensionById(Long modelid, Long dimensionId, String selectFields) {
        // Both filters must match, so an id from another model returns no row.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelid);
        QFilter fmodelid2 = new QFilter("id", QCP.equals, dimensionId);
        QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
        return QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
    }

    /**
     * 获取多个维度对象
     * selectFields
     */
    public static DynamicObjectCollection queryDimensionByIds(Long modelid, Long[] dimensionIds, String selectFields) {
        // The array form adds no ordering, so rows come in the order the query returns them.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelid);
        QFilter fmodelid2 = new QFilter("id", QCP.in, dimensionIds);
        QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
        return QueryServiceHelper.query("epm_dimension", selectFields, filters);
    }

    /**
     * 获取多个维度对象
     * selectFields
     */
    public static DynamicObjectCollection queryDimensionByIds(Long modelid, List<Long> dimensionIds, String selectFields) {
        // Unlike the array overload, rows here are sorted by dseq.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelid);
        QFilter fmodelid2 = new QFilter("id", QCP.in, dimensionIds);
        QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
        return QueryServiceHelper.query("epm_dimension", selectFields, filters, "dseq");
    }

    /**
     * 根据序号、模型查询维度
     */
    public static DynamicObject queryDimensionBySeq(int seq, Long modelId, String selectFields) {
        // Finds the dimension at a given dseq position in the model; dseq is expected to be unique
        // per model for this to be meaningful.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter fmodelid2 = new QFilter("dseq", QCP.equals, seq);
        QFilter[] filters = new QFilter[]{fmodelid, fmodelid2};
        return QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);

    }

    /**
     * 根据模型获得所有自定义维度对象
     */
    public static DynamicObjectCollection queryAllUserDefineDimension(Long modelId, String selectFields) {
        QFilter qfModel = new QFilter("model", QCP.equals, modelId);
        // The char '0' selects custom dimensions, matching the fissysdimension = '0' test in
        // getMappedSeq.
        QFilter qfIsSys = new QFilter("issysdimension", QCP.equals, '0');
        return QueryServiceHelper.query("epm_dimension", selectFields, new QFilter[]{qfModel, qfIsSys});
    }

    /**
     * 根据member Number查询 成员Object
     */
    public static DynamicObject queryMemberByNumber(String memberKey, long modelId, long dimensionId, String memberNumber, String selectFields) {
        // memberKey is the member tree entity to search, for example one returned by
        // getMemberKeyByDimNum.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        QFilter qf2 = new QFilter("number", QCP.equals, memberNumber);
        // The dimension filter is ANDed onto the number filter only when IDUtils.isNotNull accepts
        // dimensionId; otherwise the number is matched across every dimension of the model.
        if (IDUtils.isNotNull(dimensionId)) {
            qf2.and(new QFilter("dimension", QCP.equals, dimensionId));
        }
        return QueryServiceHelper.queryOne(memberKey, selectFields, new QFilter[]{qf, qf2});
    }

    /**
     * function 查询所有维度
     * Long modelid, String selectFields
     * 返回所有维度
     */
    public static List<DynamicObject> queryAllDim(Long modelid, String selectFields) {
        // Rows are sorted by dseq and copied into an ArrayList so the caller can change the list.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", selectFields,
                new QFBuilder().add("model", QCP.equals, modelid).toArrays(), "dseq");
        List<DynamicObject> allDim = new ArrayList<>(50);
        allDim.addAll(dims);
        return allDim;
    }

    /**
     * function 查询所有视图
     */
    public static List<DynamicObject> queryAllView(Long modelid, Long dimensionid, String selectField) {
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelid);
        qf.add("dimension", QCP.equals, dimensionid);
        // Sorted by source descending, then by creation date oldest first, within the given
        // dimension.
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", selectField, qf.toArrays(), "source desc,createdate asc");
        List<DynamicObject> allviews = new ArrayList<>(views.size());
        allviews.addAll(views);
        return allviews;
    }

    /**
     * 根据成员Number 获取成员Id
     */
    public static DynamicObject queryMemberIdByNumber(String entityName, long modelId, String dimNumber) {
        // Returns id and number for the member whose number matches within the model, or null when
        // none matches.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        QFilter qf2 = new QFilter("number", QCP.equals, dimNumber);
        return QueryServiceHelper.queryOne(entityName, "id,number", new QFilter[]{qf, qf2});
    }

    /**
     * 根据成员Number 获取成员名称
     */
    public static DynamicObject queryMemberNameByNumber(String entityName, long modelId, String dimNumber) {
        // Same lookup as queryMemberIdByNumber but only the name field is selected.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        QFilter qf2 = new QFilter("number", QCP.equals, dimNumber);
        return QueryServiceHelper.queryOne(entityName, "name", new QFilter[]{qf, qf2});
    }

    /**
     * 用于批量修改所有子级
     *
     * @param self true 返回children和自身
     */
    public static Set<Long> getAllChildrenId(String entityNumber, Long modelId, Long dimensionId, Long viewId, Long memberId, boolean self) {
        // Collects every descendant id of memberId in the same model and dimension, plus memberId
        // itself when self is true; an unknown memberId gives an empty set.
        String field = "id, longnumber";
        // Account members are also grouped by dataset, so for the account tree the member's
        // dataset is read to limit the descendants.
        boolean hasAccount = SysDimensionEnum.Account.getMemberTreemodel().equals(entityNumber);
        if (hasAccount) {
            field += ",dataset.id";
        }
        String _entityNumber = entityNumber;
        // A non-null view id switches the lookup to view members, because members inside a view
        // are stored in eb_viewmember.
        if (IDUtils.isNotNull(viewId)) {
            _entityNumber = "eb_viewmember";
        }
        DynamicObject member = QueryServiceHelper.queryOne(_entityNumber, field, new QFilter[]{new QFilter("id", QCP.equals, memberId)});
        if (member == null) {
            return Collections.emptySet();
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", QCP.equals, modelId);
        builder.add("dimension", QCP.equals, dimensionId);
        if (IDUtils.isNotNull(viewId)) {
            builder.add("view", QCP.equals, viewId);
        }
        // Every descendant's longnumber starts with the ancestor's longnumber plus "!". Example:
        // "Entity!A" matches "Entity!A!B" and "Entity!A!B!C" but not "Entity!AB".
        builder.add("longnumber", QCP.like, member.get("longnumber") + "!%");
        if (hasAccount) {
            builder.add("dataset", QCP.equals, member.get("dataset.id"));
        }
        // A LinkedHashSet keeps memberId first when self is true and drops duplicate ids.
        Set<Long> children = Sets.newLinkedHashSet();
        if (self) {
            children.add(memberId);
        }
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryChild", _entityNumber, "id", builder.toArrays(), null);) {
            if (ds != null) {
                for (Row row : ds) {
                    children.add(row.getLong("id"));
                }
            }
        }
        return children;
    }

    /**
     * 视图成员使用
     */
    public static List<Long> getAllViewChildrenId(String entityNumber, Long modelId, Long dimensionId, Long memberId, boolean self) {
        // The member's view is read from its own row, so callers need not pass a view id; the
        // children are then limited to that view.
        Map<String, Object> member = null;
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, "id, view.id, longnumber", new QFilter[]{new QFilter("id", QCP.equals, memberId)}, null, 1);) {
            if (ds != null && ds.hasNext()) {
                member = CommonServiceHelper.transDataMap(ds);
            }
        }

        // An unknown memberId gives an empty list, even when self is true.
        if (member == null) {
            return Collections.emptyList();
        }
        List<Long> children = new LinkedList<>();
        if (self) {
            children.add(memberId);
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", QCP.equals, modelId);
        builder.add("dimension", QCP.equals, dimensionId);
        builder.add("view", QCP.equals, member.get("view.id"));
        // Same longnumber prefix rule as getAllChildrenId; no dataset filter is applied here.
        builder.add("longnumber", QCP.like, member.get("longnumber") + "!%");

        try(DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, "id", builder.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    children.add(row.getLong("id"));
                }
            }
        }
        return children;
    }


    /**
     * Returns the member and its descendants as field maps instead of ids; the member row is added
     * first when self is true.
     */
    public static List<Map<String, Object>> getAllChildrenObject(String entityNumber, Long model, Long dimension, Long memberId, String selectFields, boolean self) {
        String _selectFields = selectFields;
        // longnumber is appended when missing because the descendant filter is built from the
        // member's own longnumber.
        if (_selectFields.indexOf("longnumber") == -1) {
            _selectFields += ",longnumber";
        }
        boolean hasAccount = SysDimensionEnum.Account.getMemberTreemodel().equals(entityNumber);
        // For the account tree, dataset.id is also needed to keep descendants inside the member's
        // dataset.
        if (hasAccount && _selectFields.indexOf("dataset.id") == -1) {
            _selectFields += ",dataset.id";

        }
        Map<String, Object> member = null;
        // transDataMap turns the single row read here into a map, so later lookups use keys such
        // as longnumber and dataset.id.
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, _selectFields, new QFilter[]{new QFilter("id", QCP.equals, memberId)}, null, 1);) {
            if (ds != null && ds.hasNext()) {
                member = CommonServiceHelper.transDataMap(ds);
            }
        }
        if (member == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> children = new LinkedList<>();
        if (self) {
            children.add(member);
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", QCP.equals, model));
        builder.add(new QFilter("dimension", QCP.equals, dimension));
        builder.add(new QFilter("longnumber", QCP.like, member.get("longnumber") + "!%"));
        if (hasAccount) {
            builder.add(new QFilter("dataset", QCP.equals, member.get("dataset.id")));
        }
        // Descendant rows are read with the caller's selectFields and converted by transDataSet.
        try(DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, selectFields, builder.toArray(), null);) {
            if (ds != null) {
                children.addAll(CommonServiceHelper.transDataSet(ds));
            }
        }
        return children;
    }

    /**
     * Maps a dimension number to the entity that holds its member tree; matching ignores case.
     */
    public static String getMemberKeyByDimNum(String dimNum) {
        // The lower-case conversion uses the default locale; a null dimNum throws
        // NullPointerException.
        switch (dimNum.toLowerCase(Locale.getDefault())) {
            case "entity":
                return "epm_entitymembertree";
            case "account":
                return "epm_accountmembertree";
            case "year":
                return "epm_yearmembertree";
            case "period":
                return "epm_periodmembertree";
            case "currency":
                return "epm_currencymembertree";
            case "audittrail":
                return "epm_audittrialmembertree";
            case "changetype":
                return "epm_changetypemembertree";
            case "internalcompany":
                return "epm_icmembertree";
            case "datatype":
                return "epm_datatypemembertree";
            case "version":
                return "epm_versionmembertree";
            case "metric":
                return "epm_metricmembertree";
            case "budgetperiod":
                return "epm_bperiodmembertree";
            // Any number not listed, such as a custom dimension, maps to the user-defined member
            // tree.
            default:
                return "epm_userdefinedmembertree";
        }
    }

    /**
     * Returns the model's dataset rows with the caller's fields.
     */
    public static DynamicObjectCollection queryDataSet(long modelId, String fields) {
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        return QueryServiceHelper.query("eb_dataset", fields, new QFilter[]{qf});
    }

    /**
     * Same as the two-argument form with id, number and name selected.
     */
    public static DynamicObjectCollection queryDataSet(long modelId) {
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        return QueryServiceHelper.query("eb_dataset", "id,number,name", new QFilter[]{qf});
    }

    /**
     * 获取抵销分录成员
     */
    public static DynamicObject getOffsetEntity(long parentId, long modelId) {
        // Finds the child of parentId that is flagged as an offset entry, such as one built by
        // createOffsetEntry, or null when there is none.
        QFilter qFilter = new QFilter("parent", QCP.equals, parentId);
        QFilter qFilter1 = new QFilter("isoffsetentry", QCP.equals, true);
        QFilter qf2 = new QFilter("model", QCP.equals, modelId);
        return QueryServiceHelper.queryOne("epm_entitymembertree", "id,number,offsetsource", new QFilter[]{qFilter, qFilter1, qf2});
    }

    /**
     * 判断维度成员是否被视图使用
     */
    public static boolean existMember(long memberId, long modelId) {
        // True when at least one view member row in the model refers to memberId through memberid.
        QFilter qFilter1 = new QFilter("memberid", QCP.equals, memberId);
        QFilter qf2 = new QFilter("model", QCP.equals, modelId);
        return QueryServiceHelper.exists("eb_viewmember", new QFilter[]{qFilter1, qf2});
    }

    /**
     * 通过number ，获取id
     */
    public static long getIdByNumber(long model, String entityform, String number) {
        // Returns the id of the row in entityform with this number in the model, or 0 when none
        // matches; entityform must have number and model fields.
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", QCP.equals, number);
        QFilter filter2 = new QFilter("model.id", QCP.equals, model);
        QFilter[] filters = new QFilter[]{filter1, filter2};
        DynamicObject dcs = QueryServiceHelper.queryOne(entityform, selectFields, filters);
        if (dcs != null) {
            return dcs.getLong("id");
        }
        return 0;
    }

    /**
     * 通过number ，获取id
     */
    public static long getChangeTypeMemberIdByNumber(long model, String number, long view) {

        // Like getIdByNumber but fixed to the change type tree and also filtered by view; 0 means
        // not found.
        QFilter filter1 = new QFilter("number", QCP.equals, number);
        QFilter filter2 = new QFilter("model.id", QCP.equals, model);
        QFilter filter3 = new QFilter("view.id", QCP.equals, view);
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        DynamicObject dcs = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", filters);
        if (dcs != null) {
            return dcs.getLong("id");
        }
        return 0;
    }

    /***
     * 创建 IC成员
     * @return dy
     */
    public static DynamicObject createICEntity(DynamicObject entity, DynamicObject parent) {
        /* 创建成员 */
        DynamicObject ICEntity = BusinessDataServiceHelper.newDynamicObject("epm_icmembertree");
        // Builds an unsaved internal company member from an entity member row and the parent IC
        // member; the caller saves it.
        ICEntity.set("status", "C");
        ICEntity.set("enable", "1");

        // Audit fields copy the source member's last modifier and time instead of the current user
        // and time.
        Date modifytime = entity.getDate("modifytime");
        ICEntity.set("createtime", modifytime);
        ICEntity.set("modifytime", modifytime);
        long modifier = entity.getLong("modifier.id");
        ICEntity.set("creator", modifier);
        ICEntity.set("modifier", modifier);

        ICEntity.set("model", entity.getLong("model.id"));
        ICEntity.set("dimension", parent.get("dimension"));
        String number = entity.getString("number");
        ICEntity.set("number", number);
        ICEntity.set("name", entity.getString("name"));
        // longnumber and parent come from the IC parent, so the new member sits directly under it.
        // Example: parent "ICEntity" and number "C01" give "ICEntity!C01".
        ICEntity.set("longnumber", parent.getString("longnumber") + "!" + number);
        long parentid = parent.getLong("id");
        ICEntity.set("parent", parentid);
        // dseq is read from the database at build time, so the member is placed after its existing
        // siblings under parentid.
        ICEntity.set("dseq", DimensionServiceHelper.getDSeq(parentid, "epm_icmembertree"));
        ICEntity.set("aggoprt", entity.getString("aggoprt"));
        ICEntity.set("description", entity.get("description"));
        ICEntity.set("membersource", MemberSourceEnum.ADD.getIndex());
        ICEntity.set("isleaf", 1);
        // Level is fixed at 4 and the member is always a leaf, whatever the parent's level.
        ICEntity.set("level", 4);

        // If reading or unboxing disable fails, for example when the field is missing or null, the
        // catch stores false instead.
        try {
            ICEntity.set("disable", entity.get("disable"));
            // A disabled source also stamps disabledate and disabler with the current time and
            // user.
            if ((Boolean) entity.get("disable")) {
                ICEntity.set("disabledate", TimeServiceHelper.now());
                ICEntity.set("disabler", UserUtils.getUserId());
            }
        } catch (Exception e) {
            ICEntity.set("disable", false);
        }
        return ICEntity;
    }

    /**
     * 获取往来组织成员，不存在时按组织成员新建
     */
    public static Long getOrNewICBaseMember(String number, Long modelId) {
        // First looks for an existing internal company member with this number in the model and
        // returns its id when found.
        Long membId = (Long) CommonServiceHelper.getValueFromDB(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id", "model,number", new Object[]{modelId, number});//组织节点
        if (membId == null) {
            // New IC members are always placed under the IC member numbered "ICEntity".
            String parentNumber = "ICEntity";
            QFilter qModel = new QFilter("model", QCP.equals, modelId);
            QFilter qNumber = new QFilter("number", QCP.equals, number);
            QFilter qParent = new QFilter("number", QCP.equals, parentNumber);

            // The entity member with the same number supplies the fields copied by createICEntity.
            DynamicObject baseEntityMember = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "model.id,number,name,aggoprt,description,modifytime,modifier.id", new QFilter[]{qModel, qNumber});
            // Fails with a business exception naming the number when no entity member matches.
            if (baseEntityMember == null) {//不存在，抛异常
                throw new KDBizException(ResManager.loadResFormat("未能获取组织成员%1", "DimensionServiceHelper_0", "epm-eb-business", number));
            }
            DynamicObject parentICMember = QueryServiceHelper.queryOne(SysDimensionEnum.InternalCompany.getMemberTreemodel(),
                            "id,dimension,longnumber", new QFilter[]{qModel, qParent});
            // Also fails when the "ICEntity" parent is missing from the model.
            if (parentICMember == null) {//父级成员不存在，不存在。抛异常
                throw new KDBizException(ResManager.loadResFormat("未能获取父级往来组织成员%1", "DimensionServiceHelper_1", "epm-eb-business", parentNumber));
            }

            DynamicObject newICmember = DimensionServiceHelper.createICEntity(baseEntityMember, parentICMember);
            // The new member is saved with enable 0, overriding the "1" set in createICEntity, and
            // its id is read after the save.
            newICmember.set("enable", 0);
            SaveServiceHelper.save(new DynamicObject[]{newICmember});
            membId = newICmember.getLong("id");
        }
        return membId;
    }

    /**
     * 创建抵销分录成员
     */
    public static DynamicObject createOffsetEntry(DynamicObject object) {
        // Builds an unsaved offset entry member as a leaf child of the given entity member; object
        // must carry model, dimension, currency, level, longnumber and namechangerds.
        DynamicObject model = object.getDynamicObject("model");
        Long id = object.getLong("id");
        DynamicObject offsetEntry = BusinessDataServiceHelper.newDynamicObject("epm_entitymembertree");
        // Number is the parent's number plus "offsetentry". Example: parent "E01" gives
        // "E01offsetentry" and longnumber "<parent longnumber>!E01offsetentry".
        String number = object.getString("number") + "offsetentry";
        offsetEntry.set("number", number);
        offsetEntry.set("shownumber", number);
        offsetEntry.set("name", ResManager.loadKDString("抵销分录", "DimensionServiceHelper_2", "epm-eb-business"));
        offsetEntry.set("aggoprt", "1");
        offsetEntry.set("currency", object.getDynamicObject("currency"));//币种
        offsetEntry.set("isinnerorg", false);
        offsetEntry.set("isouterorg", false);
        offsetEntry.set("isleaf", true);
        offsetEntry.set("isoffsetentry", true);
        offsetEntry.set("dimension", object.getDynamicObject("dimension"));
        offsetEntry.set("model", model);
        // One level below the parent, linked by parent id and ordered after the parent's current
        // children.
        offsetEntry.set("level", object.getInt("level") + 1);
        offsetEntry.set("parent", id);
        offsetEntry.set("longnumber", object.getString("longnumber") + "!" + number);
        offsetEntry.set("dseq", DimensionServiceHelper.getDSeq(id, "epm_entitymembertree"));
        long user = UserUtils.getUserId();
        Date newdate = new Date();
        offsetEntry.set("creator", user);
        offsetEntry.set("modifier", user);
        offsetEntry.set("createtime", newdate);
        offsetEntry.set("modifytime", newdate);
        offsetEntry.set("status", "C");
        offsetEntry.set("enable", "1");
        // offsetsource "1" marks an offset entry made from a member; the view variant below uses
        // "2".
        offsetEntry.set("offsetsource", "1");//抵销分录成员
        offsetEntry.set("membersource", MemberSourceEnum.ADD.getIndex());
        // The new entry copies the parent's disabled state.
        offsetEntry.set("disable", object.get("disable"));

        // A name-change record is added with the fixed offset entry name.
        DynamicObjectCollection namechangerds = (DynamicObjectCollection) offsetEntry.get("namechangerds");
        DynamicObject nameChange = namechangerds.addNew();
        nameChange.set("namerds", ResManager.loadKDString("抵销分录", "DimensionServiceHelper_2", "epm-eb-business"));

        // The effective date is taken from the parent's last name-change row so both names start
        // together; with no rows, the current time is used.
        DynamicObjectCollection parentNameChange = object.getDynamicObjectCollection("namechangerds");
        if (parentNameChange != null && parentNameChange.size() > 0) {
            nameChange.set("nameeffdate", parentNameChange.get(parentNameChange.size() - 1).getDate("nameeffdate"));
        } else {
            nameChange.set("nameeffdate", newdate);
        }
        nameChange.set("namemodifier", user);
        nameChange.set("namemodifytime", newdate);
        return offsetEntry;
    }

    /**
     * 创建抵销分录成员（视图）
     */
    public static DynamicObject createOffsetEntryByViewMember(DynamicObject object) {
        // Same as createOffsetEntry except that offsetsource is "2" and the parent's disable flag
        // is not copied.
        DynamicObject model = object.getDynamicObject("model");
        Long id = object.getLong("id");
        DynamicObject offsetEntry = BusinessDataServiceHelper.newDynamicObject("epm_entitymembertree");
        String number = object.getString("number") + "offsetentry";
        offsetEntry.set("number", number);
        offsetEntry.set("shownumber", number);
        offsetEntry.set("name", ResManager.loadKDString("抵销分录", "DimensionServiceHelper_2", "epm-eb-business"));
        offsetEntry.set("aggoprt", "1");
        offsetEntry.set("currency", object.getDynamicObject("currency"));//币种
        offsetEntry.set("isinnerorg", false);
        offsetEntry.set("isouterorg", false);
        offsetEntry.set("isleaf", true);
        offsetEntry.set("isoffsetentry", true);
        offsetEntry.set("dimension", object.getDynamicObject("dimension"));
        offsetEntry.set("model", model);
        offsetEntry.set("level", object.getInt("level") + 1);
        offsetEntry.set("parent", id);
        offsetEntry.set("longnumber", object.getString("longnumber") + "!" + number);
        offsetEntry.set("dseq", DimensionServiceHelper.getDSeq(id, "epm_entitymembertree"));
        long user = UserUtils.getUserId();
        Date newdate = new Date();
        offsetEntry.set("creator", user);
        offsetEntry.set("modifier", user);
        offsetEntry.set("createtime", newdate);
        offsetEntry.set("modifytime", newdate);
        offsetEntry.set("status", "C");
        offsetEntry.set("enable", "1");
        // "2" marks the offset entry as created for a view.
        offsetEntry.set("offsetsource", "2");//抵销分录视图
        offsetEntry.set("membersource", MemberSourceEnum.ADD.getIndex());

        DynamicObjectCollection namechangerds = (DynamicObjectCollection) offsetEntry.get("namechangerds");
        DynamicObject nameChange = namechangerds.addNew();
        nameChange.set("namerds", ResManager.loadKDString("抵销分录", "DimensionServiceHelper_2", "epm-eb-business"));

        DynamicObjectCollection parentNameChange = object.getDynamicObjectCollection("namechangerds");
        if (parentNameChange != null && parentNameChange.size() > 0) {
            nameChange.set("nameeffdate", parentNameChange.get(parentNameChange.size() - 1).getDate("nameeffdate"));
        } else {
            nameChange.set("nameeffdate", newdate);
        }
        nameChange.set("namemodifier", user);
        nameChange.set("namemodifytime", newdate);

        return offsetEntry;
    }


    /**
     * 创建币种基础成员
     */
    public static DynamicObject createCurrencyMember(Long model, Long dimension, String number,String name, Long parent, MemberSourceEnum source, int dseq) {
        // Builds an unsaved currency member at level 2, directly under the currency root; the
        // caller supplies the parent id, dseq and source.
        DynamicObject currencyTree = BusinessDataServiceHelper.newDynamicObject("epm_currencymembertree");
        // Sets status, enable and the audit fields with the current user and time.
        initDimensionDyObject(currencyTree);

        DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("epm_model");
        modelOb.set("id", model);
        DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dimensionOb.set("id", dimension);
        currencyTree.set("number", number);
        currencyTree.set("shownumber", number);
        currencyTree.set("name", name);
        currencyTree.set("aggoprt", 5);
        currencyTree.set("isleaf", 1);
        currencyTree.set("level", 2);
        // longnumber is the currency dimension number plus "!" plus the member number, which
        // assumes the parent is the root.
        currencyTree.set("longnumber", SysDimensionEnum.Currency.getNumber() + "!" + number);
        currencyTree.set("parent", parent);
        currencyTree.set("dseq", dseq);
        currencyTree.set("model", modelOb);
        currencyTree.set("dimension", dimensionOb);
        currencyTree.set("membersource", source.getIndex());
        return currencyTree;
    }

    /**
     * 根据根据模型获取自定义维度的Number和name
     */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long modelId, boolean needSeq) {
        // Maps custom dimension numbers to names, read through loadFromCache and walked in dseq
        // order.
        Map<String, String> dimNumAndName = new HashMap<>(16);
        Collection<DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("epm_dimension",
                "number,name", new QFBuilder().add("model", QCP.equals, modelId).add("issysdimension", QCP.equals, false).toArray(),
                "dseq").values();
        // seq counts from 1 in dseq order. Example: with needSeq true, names "Product" and
        // "Channel" become "Product.1" and "Channel.2".
        int seq = 1;
        for (DynamicObject dim : dims) {
            if (needSeq) {
                dimNumAndName.put(dim.getString("number"), dim.getString("name") + "." + seq);
            } else {
                dimNumAndName.put(dim.getString("number"), dim.getString("name"));
            }
            seq++;
        }
        return dimNumAndName;
    }

    /**
     * 根据modelId 和number 返回维度
     */
    public static Dimension getDimension(Long modelId, String dimNumber) {
        // A null model or empty number returns null without a query.
        if (modelId == null || StringUtils.isEmpty(dimNumber)) {
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", QCP.equals, modelId));
        builder.add(new QFilter("number", QCP.equals, dimNumber));

        // FIELDS lists exactly the columns Dimension.loadFromDynamicobject reads here.
        DynamicObject object = QueryServiceHelper.queryOne("epm_dimension", FIELDS, builder.toArrays());
        return Dimension.loadFromDynamicobject(object);
    }

    /**
     * 获取一个模型下的所有维度
     */
    public static List<Dimension> getDimensionByModel(Long modelId) {
        // A null modelId returns an empty list rather than null.
        List<Dimension> dimensions = new ArrayList<>(16);
        if (modelId == null) {
            return dimensions;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", QCP.equals, modelId));

        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", FIELDS, builder.toArrays(), "dseq");

        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            // The model id is set explicitly on each Dimension after it is built from the row.
            dimension.setModelId(modelId);
            dimensions.add(dimension);
        });
        return dimensions;
    }

    /**
     * @param viewid 视图ID
     * @return 视图成员集合
     */
    public static List<Long> getViewMemberIds(Long modelId, Long viewid) {
        // Returns the memberid values of a view's members, deepest level first, capped at 100 rows
        // by the query limit.
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("view", QCP.equals, viewid);
        List<Long> ids = new ArrayList<>(100);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionServiceHelper.getViewIds", "eb_viewmember", "memberid", qfBuilder.toArray(), "level desc", 100)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("memberid"));
            }
        }
        return ids;
    }

    /**
     * 通过父级id更新成员isleaf
     */
    public static void updateIsLeafByParentId(Long memberId, Long modelId, Long dimensionId, String entityNumber) {
        // Wraps one id in an array and forwards to the batch form.
        updateIsLeafByParentId(new Long[]{memberId}, modelId, dimensionId, entityNumber);
    }

    /**
     * 通过父级id更新成员isleaf
     */
    public static void updateIsLeafByParentId(Long[] memberIds, @NotNull Long modelId,
                                              @NotNull Long dimensionId,
                                              @NotNull String entityNumber) {
        // Delegates the isleaf recalculation to BgDimensionServiceHelper unchanged.
        BgDimensionServiceHelper.updateIsLeafByParentId(memberIds, modelId, dimensionId, entityNumber);
    }

    /**
     * 按数据集查询对应的末级科目
     */
    public static List<String> getAccountByDataset(@NotNull Long modelId, @NotNull Long datasetId) {
        // Leaf accounts only.
        return getAccountByDataset(modelId, datasetId, false);
    }

    /**
     * 按数据集查询对应的科目
     */
    public static List<String> getAccountByDataset(@NotNull Long modelId, @NotNull Long datasetId, boolean isIncludeNotLeaf) {
        // Returns account numbers bound to the dataset; when isIncludeNotLeaf is false only rows
        // with isleaf '1' are returned.
        List<String> memList = new LinkedList<>();
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", QCP.equals, modelId));
        builder.add(new QFilter("dataset", QCP.equals, datasetId));
        if (!isIncludeNotLeaf) {
            builder.add(new QFilter("isleaf", QCP.equals, '1'));
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_accountmembertree", "number", builder.toArray());
        if (dcs != null && !dcs.isEmpty()) {
            for (DynamicObject dc : dcs) {
                memList.add(dc.getString("number"));
            }
        }
        return memList;
    }

    /**
     * 修改父成员是否叶子
     */

    public static DynamicObject updateIcEntityParentIsLeaf(long parentId) {
        // Recomputes isleaf for an IC parent from its enabled children and saves it at once.
        QFilter qfParent = new QFilter("parent", QCP.equals, parentId);
        QFilter qfEnable = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection query = QueryServiceHelper.query("epm_icmembertree", "id", new QFilter[]{qfParent, qfEnable});
        DynamicObject object = BusinessDataServiceHelper.loadSingle(parentId, "epm_icmembertree");
        // Any enabled child makes the parent a non-leaf; with none, including when all are
        // disabled, it becomes a leaf again.
        if (query.size() > 0){
            object.set("isleaf", "0");
        } else {
            object.set("isleaf", "1");
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * The root is the member at level 1 in the given model, dimension and member tree; null when
     * there is none.
     */
    public static Long queryMemberRootId(long modelId,long dimensionId,String memberKey){
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("dimension", QCP.equals, dimensionId);
        qfBuilder.add("level", QCP.equals, 1);

        DynamicObject object = QueryServiceHelper.queryOne(memberKey, "id", qfBuilder.toArray());
        return object == null ? null : object.getLong("id");
    }

    /**
     * 通过父级Id 查找子级
     */
    public static List<DynamicObject> queryChildren(String selectFields,long parentId, String entityNumber){
        // Direct children of parentId in entityNumber.
        QFBuilder builder = new QFBuilder();
        builder.add("parent",QCP.equals,parentId);
        // Outside view members, children whose source is ANALYZE_VIEW are left out.
        if(!"eb_viewmember".equals(entityNumber)){
            builder.add("membersource","!=",MemberSourceEnum.ANALYZE_VIEW.getIndex());
        }

        DynamicObjectCollection query = QueryServiceHelper.query(entityNumber, selectFields, builder.toArray());
        return  new ArrayList<>(query);
    }

    /**
     * 根据父级ID group 共享映射关系
     */
    public static Map<String,List<TreeNode>> queryShareMemberGroupByParentId(Long modelid, Long dmensionid, String selectFields){
        // Loads the dimension's share member mappings, links each row under its parent row, and
        // groups the remaining top nodes by parent id.
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelid);
        qf.add("dimension",QCP.equals,dmensionid);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimsharemember", selectFields,qf.toArray());
        Map<String, TreeNode> map = new HashMap<>(query.size());
        if(query.size() > 0){
            // The field names come from the first row's type and are used for every row, since all
            // rows share the same selectFields.
            String[] fields = query.get(0).getDynamicObjectType().getProperties().stream()
                    .map(IMetadata::getName).toArray(String[]::new);
            for (DynamicObject object : query) {
                map.put(object.getString("id"), TreeNodeUtils.createTreeNodeByObject(object, object.getString("number"), fields));
            }
        }
       // Ids of nodes attached under a parent found in the map; they are removed afterwards so
       // only top nodes stay.
       Set<String> ids = new HashSet<>(16);
        for (Map.Entry<String, TreeNode> entry : map.entrySet()) {
            TreeNode node = entry.getValue();
            // A parent id not present in the map leaves the node at top level. Example: rows 1
            // (parent 0), 2 (parent 1) and 3 (parent 9) leave 1 and 3 at top level with 2 under 1.
            Long parentId =  (Long)TreeNodeUtils.getNodeProperties("parent", node);
            TreeNode parent = map.get(String.valueOf(parentId));
            if(parent != null){
                List<TreeNode> children = parent.getChildren();
                if(children == null){
                    children = new ArrayList<> (10);
                    parent.setChildren(children);
                }
                children.add(node);
                ids.add(node.getId());
            }
        }
        // Removing attached nodes only after the loop keeps the map unchanged while it is being
        // walked.
        for(String id : ids){
            map.remove(id);
        }
        // Top nodes are grouped by TreeNode.getParentid.
        return map.values().stream().collect(Collectors.groupingBy(TreeNode::getParentid));
    }

    /**
     * 创建维度后，关联模板
     */
    public static void afterCreateDim(long modelId, long dimId, long memberId) {

        // Gives every budget template of the model a new viewpoint row for the new dimension with
        // memberId as its member.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_templateentity_bg",
                "id", new QFilter[]{fmodelid});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        // The templates are loaded in full so their viewpointmembentry rows can be edited and
        // saved.
        DynamicObject[] oo = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("eb_templateentity_bg"));
        for (DynamicObject obj : oo) {
            DynamicObjectCollection dcss = obj.getDynamicObjectCollection("viewpointmembentry");
            DynamicObject item = new DynamicObject(dcss.getDynamicObjectType());
            item.set("viewdimension", dimId);
            item.set("viewmembid", memberId);
            // seq is one past the current row count, placing the new row last. Example: three rows
            // give seq 4.
            item.set("seq", dcss.size() + 1);
            dcss.add(item);
        }
        SaveServiceHelper.save(oo);
        //维度的变动需要 删除已有的模板缓存
        Long[] ids1 = Arrays.stream(oo).map(o -> o.getLong("id")).toArray(Long[]::new);
        // The cached template models for the saved templates are removed after the save.
        TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, ids1);
    }

    /**
     * 根据模型 获取自定义维度列表
     */
    public static List<DynamicObject> getUserDefineDimensionList(long modelId, boolean needSeq) {
        // Returns the model's custom dimension rows (id, number, name) in dseq order, read through
        // loadFromCache.
        List<DynamicObject> userDefineDimList = new ArrayList<>(16);
        Collection<DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("epm_dimension",
                "id,number,name", new QFBuilder().add("model", QCP.equals, modelId).add("issysdimension", QCP.equals, false).toArray(),
                "dseq").values();
        userDefineDimList.addAll(dims);
        return userDefineDimList;
    }


    /**
     * 混合选择中 展示效果
     *
     * @param dimension           维度
     * @param memberInfoList      成员 的条件范围  可能是 string number或Long memId
     * @param memberSupplier      从条件范围中取出 number/memberId
     * @param rangeSupplier       从条件范围中取出rang的值 可能是 Integer或者String
     * @param viewId              视图Id Dimension本身 不保存 视图信息
     * @param modelCacheHelper    modelCacheHelper
     * @param <T>                 条件范围 类型
     * @return 混合选择 效果字符展示
     */
    public static <T> String buildRangeF7ShowStr(kd.epm.eb.common.cache.impl.Dimension dimension, Iterable<T> memberInfoList,
                                                 Function<T, Object> memberSupplier,
                                                 Function<T, Object> rangeSupplier, Long viewId,
                                                 IModelCacheHelper modelCacheHelper) {
        // Builds a display string for a mixed member selection, one part per entry joined with
        // full-width commas.
        StringBuilder sb = new StringBuilder();
        // With any required argument null, an empty string is returned.
        if (dimension == null || memberInfoList == null || memberSupplier == null ||
                rangeSupplier == null) {
            return sb.toString();
        }
        for (T member : memberInfoList) {

            // Null entries are skipped.
            if (member == null) {
                continue;
            }
            Object memberInfo = memberSupplier.apply(member);//memberId/number
            Object scopeVal = rangeSupplier.apply(member);
            boolean memberIsLong = memberInfo instanceof Long;
            boolean scopeIsStr = scopeVal instanceof String;
            // The range may come as a numeric string or an Integer; a non-numeric string throws
            // NumberFormatException.
            RangeEnum rangeByVal = scopeIsStr ?
                    RangeEnum.getRangeByVal(Integer.parseInt((String) scopeVal)) :
                    RangeEnum.getRangeByVal((Integer) scopeVal);
            Member _member = null;
            // A Long value is looked up as a member id; any other value is cast to String and
            // looked up as a number.
            if (memberIsLong) {
                _member = modelCacheHelper.getMember(dimension.getNumber(), viewId, (Long) memberInfo);
            } else {
                _member = modelCacheHelper.getMember(dimension.getNumber(), viewId, (String) memberInfo);
            }

            // An entry naming a member missing from the cache fails the whole call.
            if (_member == null) {
                throw new KDBizException("member " + memberInfo + " not exist");
            }
            // ONLY shows just the member name; other ranges use the formatted text with the range
            // name, and the empty third argument leaves only the trailing comma.
            if (rangeByVal == RangeEnum.ONLY) {
                sb.append(_member.getName()).append('，');
            } else {
                sb.append(ResManager.loadResFormat("%1的%2，%3", "DimensionServiceHelper_3", "epm-eb-business", _member.getName(), rangeByVal.getName(), ""));
            }
        }
        // Drops the trailing comma after the last part. Example: A with ONLY and B with another
        // range give "A，" plus B's text, then the final comma is removed.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * FY2022.M01 -> (2022,01)
     */
    public static Pair<String,String> parserPeriod2YP(String periodNumber){
        // Splits a period number such as "FY2022.M01" into year and period parts; null or a value
        // without "M" returns null.
        Pair<String,String> result = null;
        if(periodNumber != null && periodNumber.contains("M")){
            String[] split = periodNumber.split("\\.");
            // split[0] drops its first two characters and split[1] its first one. Example:
            // "FY2022.M01" gives "2022" and "01". Input without a "." throws
            // ArrayIndexOutOfBoundsException.
            String yearNum = split[0].substring(2);
            String periodNum = split[1].substring(1);

            result =  new Pair<>(yearNum,periodNum);
        }
        return result;
    }
}
