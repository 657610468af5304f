/*
 * Adds new members to a model's Account dimension from a JSON payload. syncMember resolves the
 * model by its shown number, and only when the dimension is Account does it parse the members and
 * call syncAccount. syncAccount drops members that already exist and orders the rest so parents
 * come first. It then assigns ids, parents, long numbers, levels and sequence numbers, and saves
 * the members as account tree rows. After that it marks their parents as non-leaf and tells the
 * OLAP cube to refresh the dimension. countNewAncestors supplies the ordering key, and getSeq
 * hands out sequence numbers per parent.
 */
package kd.epm.eb.business.apiservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.apiservice.entity.AcountMemberDto;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;

import org.apache.commons.lang3.StringUtils;

public class SyncMemberService {

    /**
     * Holder class, so the single instance is created lazily on the first getInstance call.
     */
    private static class InnerClass {

        private static SyncMemberService instance = new SyncMemberService();
    }

    public static SyncMemberService getInstance() {
        return InnerClass.instance;
    }

    private SyncMemberService() {
    }

    private static final Log log = LogFactory.getLog(SyncMemberService.class);

    /**
     * 同步成员
     */
    public void syncMember(String json) {
        log.info("param:" + json);
        JSONObject jo = JSON.parseObject(json);
        String modelNumber = jo.getString("modelNumber");
        String dimensionNumber = jo.getString("dimensionNumber");

        log.info("根据modelNubmer取modelId:" + modelNumber);
        // Only the id column is read. If no model has this shown number, the call ends with a
        // KDBizException.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (model == null) {
            log.error("体系编码不存在：" + modelNumber);
            throw new KDBizException(ResManager.loadKDString("体系编码不存在。", "SyncBudgetDataService_01", "epm-eb-business"));
        }

        // Only the Account dimension is synced; for any other dimension number the method returns
        // without reading members or changing anything.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            List<AcountMemberDto> memberDtos = JSON.parseArray(jo.getString("members"), AcountMemberDto.class);
            // An empty member array is an error here, while the data sync returns quietly on empty
            // input.
            if (memberDtos.isEmpty()) {
                log.warn("同步数据为空");
                throw new KDBizException(ResManager.loadKDString("同步数据为空。", "SyncBudgetDataService_04", "epm-eb-business"));
            }
            log.info("memberDtos_size:" + memberDtos.size());
            syncAccount(dimensionNumber, memberDtos, model.getLong("id"));
        }
    }



    /**
     * 同步科目
     */
    private void syncAccount(String dimensionNumber, List<AcountMemberDto> memberDtos, Long modelId) {
        log.info("syncAccount");

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Dimension dimension = modelCache.getDimension(dimensionNumber);

        // Existing members of the dimension are read once and reused for the existence filter, the
        // parent lookup and getSeq. Collectors.toMap throws IllegalStateException if two of them
        // share a number.
        List<Member> modelMembers = modelCache.getMembers(null, dimensionNumber);
        Map<String, Member> existMemberMap = modelMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));
        // 过滤掉已存在的成员
        memberDtos = memberDtos.stream().filter(e -> !existMemberMap.containsKey(e.getNumber()) && StringUtils.isNotBlank(e.getNumber())).collect(Collectors.toList());
        // Blank numbers were dropped too, so every remaining dto has a number to key the maps
        // below.
        log.info("过滤掉已存在的成员:" + memberDtos.size());

        // Sorts by parent number, nulls first, then by the number of new ancestors, so a new parent
        // is always processed before its children. A child is linked to a new parent only if that
        // parent was already processed.
        memberDtos.sort(Comparator.comparing(AcountMemberDto::getParentNumber, Comparator.nullsFirst(Comparator.naturalOrder())));
        // Holds the first dto per number after the parent-number sort. countNewAncestors walks
        // parents only through this map, so an existing member or the root ends the walk.
        Map<String, AcountMemberDto> newMemberMap = new HashMap<>(16);
        for (AcountMemberDto dto : memberDtos) {
            newMemberMap.putIfAbsent(dto.getNumber(), dto);
        }
        // List.sort is stable, so dtos with the same ancestor count keep the parent-number order
        // from the first sort.
        memberDtos.sort(Comparator.comparingInt(e -> countNewAncestors(e, newMemberMap)));

        // Members accepted so far, by number; only these can serve as new parents for dtos that
        // come later in the loop.
        Map<String, AcountMemberDto> memMap = new HashMap<>(16);
        // 记录父成员的序号
        Map<Long, Integer> parentSeqMap  = new HashMap<>(16);
        Iterator<AcountMemberDto> ite = memberDtos.iterator();
        while (ite.hasNext()) {
            AcountMemberDto dto = ite.next();
            // A repeated number keeps the first accepted dto. The later one is removed from
            // memberDtos, so it is neither saved nor counted as a parent below.
            if (memMap.containsKey(dto.getNumber())) {
                log.warn("成员编码重复，忽略此成员");
                ite.remove();
                continue;
            }
            // Ids come from the platform generator before the parent is checked, and the same
            // value is saved as masterid.
            dto.setId(DBServiceHelper.genGlobalLongId());
            if (StringUtils.isBlank(dto.getParentNumber())) {
                // 父编码为空，设置是root节点
                Member rootMember = modelCache.getMember(dimensionNumber, null, dimensionNumber);
                dto.setParentId(rootMember.getId());
                dto.setParentNumber(rootMember.getNumber());
                dto.setLongNumber(dimensionNumber + "!" + dto.getNumber());
                dto.setLevel(2);
                dto.setSeq(getSeq(rootMember.getId(), modelMembers, parentSeqMap));
            } else {
                // Existing parents are checked first. The child's long number, level and seq
                // continue from the parent's cached values; for example, parent P!A at level 2
                // gives child P!A!B at level 3.
                Member member = existMemberMap.get(dto.getParentNumber());
                if (member != null) {
                    // 父编码存在
                    dto.setParentId(member.getId());
                    dto.setLongNumber(member.getLongNumber() + "!" + dto.getNumber());
                    dto.setLevel(member.getLevel() + 1);
                    dto.setSeq(getSeq(member.getId(), modelMembers, parentSeqMap));
                } else {
                    //父编码不存在，判断是否在待新增成员内
                    AcountMemberDto parent = memMap.get(dto.getParentNumber());
                    if (parent == null) {
                        // 父编码不存在，忽略
                        log.warn("父编码有误，忽略此成员");
                        ite.remove();
                        continue;
                    }
                    dto.setParentId(parent.getId());
                    dto.setLongNumber(parent.getLongNumber() + "!" + dto.getNumber());
                    dto.setLevel(parent.getLevel() + 1);
                    dto.setSeq(getSeq(parent.getId(), modelMembers, parentSeqMap));
                }
            }
            // Keyed by number; a later entry with the same number is skipped above, so each
            // number is saved once.
            memMap.put(dto.getNumber(), dto);
        }
        // Parent numbers of the dtos that survived the loop. A new member is saved as a leaf
        // exactly when no surviving dto names it as its parent.
        Set<String> parentNumberSet = memberDtos.stream().map(AcountMemberDto::getParentNumber).collect(Collectors.toSet());

        List<DynamicObject> saveList = new ArrayList<>(memberDtos.size());
        for (AcountMemberDto dto : memberDtos) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree");
            obj.set("id", dto.getId());
            obj.set("masterid",dto.getId());
            obj.set("number", dto.getNumber());
            obj.set("name", dto.getName());
            obj.set("parent", dto.getParentId());
            obj.set("longnumber", dto.getLongNumber());
            obj.set("level", dto.getLevel());
            obj.set("dseq", dto.getSeq());
            obj.set("isleaf", !parentNumberSet.contains(dto.getNumber()));
            // The member source and the status, enable and storagetype values are the same fixed
            // values for every member saved here.
            obj.set("membersource", MemberSourceEnum.FILE_IMPORT.getIndex());
            obj.set("aggoprt", dto.getAggoprt());
            obj.set("accounttype", dto.getAccountType());
            obj.set("drcrdirect", dto.getDrcrdirect());
            obj.set("status", "C");
            obj.set("enable", "1");
            obj.set("storagetype", "2");
            // Fills the common fields, then binds the row to this model and dimension id before it
            // joins the batch.
            DimensionServiceHelper.initCommonDyObject(obj);
            DimensionServiceHelper.initDimensionAndModel(obj, modelId, dimension.getId());

            saveList.add(obj);
        }

        // When no dto survives, nothing is saved, no leaf flag is updated and the cube is not
        // notified.
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));

            // 更新父成员的isleaf
            Set<Long> parentIdSet = memberDtos.stream().map(AcountMemberDto::getParentId).collect(Collectors.toSet());
            DB.execute(DBRoute.of("epm"), "update t_eb_structofaccount set fisleaf = '0' where fid in ( " + parentIdSet.stream().map(e -> e+"").collect(Collectors.joining(",")) + " )");

            // 通知立方体更新维度
            Model model = modelCache.getModelobj();
            Dataset dataset = new Dataset(modelId, model.getNumber());
            ShrekOlapServiceHelper.updateDimension(model, Collections.singletonList(dataset), dimensionNumber, null,
                    ShrekConfigServiceHelper.getEBConfig());
            CubeUtils.get().checkDimension(modelId, dimension.getId());
        }
    }

    /**
     * Counts how many ancestors of dto are themselves new, by following parent numbers through
     * newMemberMap until one is null or missing. Example: new A with no parent, new B under A and
     * new C under B give 0, 1 and 2. The limit of the map size stops the walk on a parent cycle
     * such as A under B and B under A.
     */
    private int countNewAncestors(AcountMemberDto dto, Map<String, AcountMemberDto> newMemberMap) {
        int depth = 0;
        String parentNumber = dto.getParentNumber();
        while (parentNumber != null && newMemberMap.containsKey(parentNumber) && depth < newMemberMap.size()) {
            depth++;
            parentNumber = newMemberMap.get(parentNumber).getParentNumber();
        }
        return depth;
    }

    /**
     * Returns the next sequence number under parentId and records it in parentSeqMap, so later
     * siblings in the same run continue from it. The first call for a parent starts after the
     * highest seq among its existing children, or at 1 when it has none. For example, existing
     * children with seq 1 and 3 make the new ones 4, then 5. New parents have no children in
     * modelMembers, so their children start at 1.
     */
    private int getSeq(Long parentId, List<Member> modelMembers, Map<Long, Integer> parentSeqMap) {
        Integer seq = parentSeqMap.get(parentId);
        if (seq != null) {
            seq = seq + 1;
        } else {
            // 取已有子成员的最大序号
            List<Member> children = modelMembers.stream().filter(e -> e.getParentId().equals(parentId)).collect(Collectors.toList());
            if (children.isEmpty()) {
                seq = 1;
            } else {
                int currMax = children.stream().mapToInt(BaseCache::getSeq).max().getAsInt();
                seq = ++currMax;
            }
        }
        parentSeqMap.put(parentId, seq);
        return seq;
    }



}
