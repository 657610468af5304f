/*
 * Creates and removes a hidden child member numbered "<member>._inv" (e.g. A101._inv) under a real
 * dimension member for approval adjustments. Creation builds the member record and an
 * eb_viewmember entry for each view of the group, linked by memberid. It then saves them and syncs
 * OLAP data in one transaction. Deletion removes the view entries, the member record and its
 * property references, drops the OLAP member and resyncs, also in one transaction.
 * deleteCosmicMember deletes a hidden member only when its real member has no remaining decompose
 * adjustment.
 */
package kd.epm.eb.business.decompose.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * 处理分摊引起的虚拟成员的新增删除
 */
public class CusMemberServiceHelper {

    private static final Log             log       = LogFactory.getLog(CusMemberServiceHelper.class);

    /**
     * One shared view-member manager handles both the OLAP sync after saving and the OLAP member
     * removal on delete.
     */
    private static final ViewMemberManager vmManager = ViewMemberManager.getInstance();

    /**
     * 为一个存在的成员增加一个不可见的虚拟成员（当存在审批调整时）
     */
    public static Member addCosmicMember(Long modelId, Member member, Long viewId) {

        // The cache is needed for the sync context built inside the transaction.
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = member.getDimension();
        String dimNumber = dimension.getNumber();
        String memNum = member.getNumber();
        // If the view already resolves the hidden number (A101 gives A101._inv), that member is
        // returned and nothing is checked or saved.
        Member cusMember = dimension.getMember(viewId, memNum + "._inv");
        if (cusMember != null) {
            return cusMember;
        }
        // The length check runs before any record is built, so an overlong number fails without
        // writing anything.
        checkBeforeAddCosmicMember(dimNumber, memNum);

        // The member record must exist first because its id becomes the memberid of every view
        // entry built next. If a stored record with that number is found, it is returned unchanged
        // and saved again below.
        DynamicObject structOfCusMember = createStructOfCusMember(modelId, member);

        List<DynamicObject> viewCusMembers = createViewCusMember(modelId, viewId, member, structOfCusMember);

        // Both saves and the OLAP sync share one transaction. Any Throwable is logged with its
        // cause, marks the rollback, and is rethrown as a KDBizException that carries only the
        // message.
        try (TXHandle tx = TX.required("insert adjust invMember")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{structOfCusMember});
                // The list is empty for dimensions without views, or when every view already has
                // the hidden entry; in that case no second save is made.
                if (!viewCusMembers.isEmpty()) {
                    SaveServiceHelper.save(viewCusMembers.toArray(new DynamicObject[0]));
                }

                SaveMemberContext ctx = new SaveMemberContext(modelCache, dimNumber, dimension.getMemberModel(), dimension.getMemberTable(), 0L);
                vmManager.syncOlapData(ctx);
            } catch (Throwable e) {
                log.error(ResManager.loadKDString("保存审批调整自定义虚拟成员失败。", "CusMemberServiceHelper_2", "epm-eb-business", new Object[0]), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // The result is looked up again through the model cache by view and hidden number, rather
        // than taken from the saved records.
        return ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, viewId, memNum + "._inv");
    }

    /***
     * 构建不可见的自定义虚拟成员下所有视图
     * @param modelId: 模型
     * @param viewId: 作用视图
     * @param member: 实体（真实）成员
     * @param structOfCusMember: 不可见自定义成员
     */
    private static List<DynamicObject> createViewCusMember(Long modelId, Long viewId, Member member,  DynamicObject structOfCusMember) {
        Dimension dimension = member.getDimension();
        String dimNumber = dimension.getNumber();
        // Dimensions in View.NoViewDimNums keep no view entries, so an empty list is returned.
        if (View.NoViewDimNums.contains(dimNumber))
            return new ArrayList<>(0);
        String cusMemNum = member.getNumber() + "._inv"; // 待新增成员的编码
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        List<DynamicObject> cusViewMemberDys = new ArrayList<>(10);
        // Each view of the group that contains the real member gets its own entry; views where the
        // member does not resolve are skipped.
        List<Long> viewIds = MemberServiceHelper.getViewGroupViewsByViewId(viewId);
        for (Long vId : viewIds) {
            //获取视图对应的真实成员
            Member viewMem = dimension.getMember(vId, member.getNumber());
            if (viewMem == null)
                continue;
            // The real member's view entry supplies parent, level and longnumber; e.g. level 3
            // with longnumber "R!A101" gives level 4 and "R!A101!A101._inv".
            DynamicObject viewMemberDy = BusinessDataServiceHelper.loadSingle("eb_viewmember",
                    new QFilter("view", QCP.equals, vId)
                            .and("number", QCP.equals, member.getNumber())
                            .toArray());

            DynamicObject cusViewMember = BusinessDataServiceHelper.loadSingle("eb_viewmember",
                    new QFilter("view", QCP.equals, vId)
                            .and("number", QCP.equals, cusMemNum)
                            .toArray());
            // Existing hidden entries are neither changed nor returned, so repeated calls only
            // create the missing ones.
            if (cusViewMember == null) {
                cusViewMember = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
                cusViewMember.set("number", cusMemNum);
                cusViewMember.set("shownumber", cusMemNum);
                cusViewMember.set("name", structOfCusMember.get("name"));
                cusViewMember.set("parent", viewMemberDy.get("id"));
                cusViewMember.set("model", modelId);
                cusViewMember.set("dimension", dimension.getId());
                cusViewMember.set("view", vId);
                cusViewMember.set("membersource", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
                cusViewMember.set("isleaf", "1");
                // Like the member record, the entry is stored as a disabled leaf with the
                // invisible member source.
                cusViewMember.set("enable", "0");
                cusViewMember.set("disable", "1");
                cusViewMember.set("level", viewMemberDy.getInt("level") + 1);
                cusViewMember.set("dseq", 1);
                cusViewMember.set("longnumber", viewMemberDy.getString("longnumber") + '!' + cusMemNum);
                // memberid links the entry to the hidden member record; delCosmicMember deletes
                // view entries through this link.
                cusViewMember.set("memberid", structOfCusMember.get("id"));
                cusViewMember.set("aggoprt", AggOprtEnum.ADD.getSign());
                cusViewMember.set("modifydate", now);
                cusViewMember.set("modifier", userId);
                cusViewMember.set("status", "C");
                cusViewMemberDys.add(cusViewMember);
            }
        }
        return cusViewMemberDys;
    }

    /***
     * 构建不可见自定义虚拟成员
     */
    private static DynamicObject createStructOfCusMember(Long modelId, Member member) {
        Dimension dimension = member.getDimension();
        String dimNumber = dimension.getNumber();
        //不可见自定义虚拟成员定义： member的Number基础上(+"._inv") 结构与member一致
        String cusMemNum = member.getNumber() + "._inv"; // 待新增成员的编码
        // A stored record with the same model and number is returned as it is, without any of the
        // copying below.
        DynamicObject cusObject = BusinessDataServiceHelper.loadSingle(dimension.getMemberModel(), new QFilter("model", QCP.equals, modelId).and("number", QCP.equals, cusMemNum).toArray());
        if (cusObject != null) {
            return cusObject;
        }
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        String cusMemName = member.getName() + "._inv";
        // Only the name is cut to 255 characters: a 252-character name plus "._inv" makes 257, so
        // it ends in "._i". The number is guarded by the length check instead.
        if (cusMemName.length() > 255) {
            cusMemName = cusMemName.substring(0, 255);
        }
        // The real member's full record supplies the copied fields and the property entries.
        DynamicObject memberDy = BusinessDataServiceHelper.loadSingle(member.getId(), dimension.getMemberModel());
        cusObject = BusinessDataServiceHelper.newDynamicObject(dimension.getMemberModel());
        // The id is assigned here, before saving, so the view entries can refer to it.
        cusObject.set("id", GlobalIdUtil.genGlobalLongId());
        cusObject.set("number", cusMemNum);
        cusObject.set("shownumber", cusMemNum);
        // Parent is the real member, level is one deeper, and longnumber adds "!<number>", so the
        // hidden member is a leaf child of the real one.
        cusObject.set("parent", member.getId());
        cusObject.set("name", cusMemName);
        cusObject.set("simplename", memberDy.get("simplename"));
        cusObject.set("status", memberDy.get("status"));
        cusObject.set("creator", userId);
        cusObject.set("modifier", userId);
        cusObject.set("createtime", now);
        cusObject.set("modifytime", now);
        cusObject.set("aggoprt", AggOprtEnum.ADD.getSign());
        cusObject.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
        cusObject.set("model", memberDy.get("model"));
        cusObject.set("dimension", memberDy.get("dimension"));
        cusObject.set("level", memberDy.getInt("level") + 1);
        cusObject.set("dseq", 1);
        cusObject.set("longnumber", memberDy.getString("longnumber") + '!' + cusMemNum);
        cusObject.set("isleaf", "1");
        cusObject.set("enable", "0");
        cusObject.set("disable", "1");
        cusObject.set("disabledate", memberDy.getDate("disabledate"));
        cusObject.set("membersource", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());

        // customvalues is copied for every dimension; the dimension-specific fields follow.
        cusObject.set("customvalues", memberDy.get("customvalues"));
        // hasProperty becomes true for Account, for Entity, or for any non-preset dimension, and
        // only then are property entries copied.
        boolean hasProperty = false;
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            cusObject.set("dataset", memberDy.get("dataset"));
            cusObject.set("accounttype", memberDy.get("accounttype"));
            cusObject.set("drcrdirect", memberDy.get("drcrdirect"));
            hasProperty = true;
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            cusObject.set("currency", memberDy.get("currency"));
            cusObject.set("mergernode", '0');
            cusObject.set("isinnerorg", '0');
            cusObject.set("isouterorg", '0');
            cusObject.set("isexchangerate", '0');
            cusObject.set("executor", 0L);
            cusObject.set("owner", 0L);
            hasProperty = true;
        }
        if (!dimension.isPreset()) {
            cusObject.set("datatype", memberDy.get("datatype"));
            hasProperty = true;
        }
        if (hasProperty) {
            DynamicObjectCollection propertyEntry = memberDy.getDynamicObjectCollection("propertyentry");
            if (CollectionUtils.isNotEmpty(propertyEntry)) {
                DynamicObjectCollection propertyEntryCopy = cusObject.getDynamicObjectCollection("propertyentry");
                DynamicObject propertyCopy;
                for (DynamicObject property : propertyEntry) {
                    // Each property row becomes a new entry that holds only seq and propertyvalue.
                    propertyCopy = new DynamicObject(propertyEntryCopy.getDynamicObjectType());
                    propertyCopy.set("seq", property.get("seq"));
                    propertyCopy.set("propertyvalue", property.get("propertyvalue"));
                    propertyEntryCopy.add(propertyCopy);
                }
            }
        }

        return cusObject;
    }

    /***
     * check 自定义虚拟成员
     * @param dimNumber
     * @param memNum
     */
    private static void checkBeforeAddCosmicMember(String dimNumber, String memNum) {
        // The full hidden number is checked against the number field of the dimension's tree
        // model, so the five suffix characters count toward the limit.
        if (!MetaUtils.verifyMetaLength(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), "number", memNum + "._inv")) {
            throw new KDBizException(ResManager.loadKDString("维度成员编码过长，不允许审批调整。", "CusMemberServiceHelper_1", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * Removes one hidden member in this order: view entries by memberid, the member record by id
     * and its custom property references. It then bumps the dimension's member property cache
     * version, drops the number from OLAP and resyncs. All steps share one transaction; any
     * failure rolls back and is rethrown as a KDBizException. Callers pass the hidden member
     * itself, since nothing here checks its number or source.
     */
    public static void delCosmicMember(Long modelId, Member cusMember) {

        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = cusMember.getDimension();
        String dimNumber = dimension.getNumber();

        try (TXHandle tx = TX.required("delete adjust invMember")) {
            try {
                // View entries go first; they point to the member through memberid.
                DeleteServiceHelper.delete("eb_viewmember", new QFilter("memberid", QCP.equals, cusMember.getId()).toArray());
                DeleteServiceHelper.delete(dimension.getMemberModel(), new QFilter("id", QCP.equals, cusMember.getId()).toArray());
                CustomPropertyUtils.deletePropertyByRef(Collections.singleton(cusMember.getId()));
                MemberPropCacheService.updateVersion(modelId, dimension.getId());

                // The OLAP member is removed by number before the dimension sync runs.
                vmManager.delOlapMember(Collections.singletonList(cusMember.getNumber()), dimNumber, modelCache);

                SaveMemberContext ctx = new SaveMemberContext(modelCache, dimNumber, dimension.getMemberModel(), dimension.getMemberTable(), 0L);
                vmManager.syncOlapData(ctx);
            } catch (Throwable e) {
                log.error(ResManager.loadKDString("删除审批调整自定义虚拟成员失败。", "CusMemberServiceHelper_3", "epm-eb-business", new Object[0]), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /*
     * 不可见维度成员编码+“._inv”   例如 A101._inv
     * 参数：memberMap 为维度编码到成员编码的映射，dimViewMap 为维度编码到视图的映射。
     */
    public static void deleteCosmicMember(Long modelId, Map<String, String> memberMap, Map<String, Long> dimViewMap) {
        // A null dimension number makes the overload handle every entry of memberMap.
        deleteCosmicMember(modelId, memberMap, null, dimViewMap);
    }

    /**
     * Deletes hidden members for the given real members, limited to decDimNumber when it is set.
     * E.g. memberMap {Entity: A101, Account: X} with decDimNumber Entity considers only A101._inv.
     */
    public static void deleteCosmicMember(Long modelId, Map<String, String> memberMap, String decDimNumber, Map<String, Long> dimViewMap) {
        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Entries are copied into a new map so memberMap itself is not changed.
        Map<String, String> deleteCosmicMap = new HashMap<>(16);
        if (decDimNumber != null) {
            String memberNumber = memberMap.get(decDimNumber);
            deleteCosmicMap.put(decDimNumber, memberNumber);
        } else {
            deleteCosmicMap.putAll(memberMap);
        }
        for (Entry<String, String> entry : deleteCosmicMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memberNumber = entry.getValue();
            Long viewId = dimViewMap.get(dimNumber);
            Member cosmicMember = modelCache.getMember(dimNumber, viewId, memberNumber + "._inv");
            if (cosmicMember != null) {
                // A hidden member is deleted only when it exists and AdjustServiceHelper reports
                // no remaining decompose adjustment for the real member; otherwise it stays.
                if (!AdjustServiceHelper.hasDecomposeAdjust(modelId, dimNumber, memberNumber, dimViewMap)) {
                    delCosmicMember(modelId, cosmicMember);
                }
            }
        }


    }

}
