/*
 * Re-points one model's member permission records at the member views those members now belong to.
 * update first builds three lookups from the view member lists: each business view's pair of
 * base-view root and own root, the views that hold newly added members, and each view's member
 * ids. It then rewrites manager-permission rows and data-permission (control strategy) rows using
 * those lookups. The lookups are filled once by selDimMemberInfo and only read afterwards, so that
 * call must come before both update steps.
 */
package kd.epm.eb.business.dataperm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewUpMember;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 成员视图数 维护 控制策略 中的 成员视图数据
 */
public class MemberPermUpViewService {

    /**
     * Each by-model map is narrowed to currentModelId first, so the helpers only ever see one
     * model.
     */
    public static void update(Map<Long, Map<Long, List<Map<String, Object>>>> dimPresetBaseViewsByModelMap,
                              Map<Long, Map<Long, Dimension>> dimensionMapByModel,
                              Map<Long, List<kd.epm.eb.common.cache.impl.Member>> alreadyViewMemberHasChildMapByView,
                              Map<Long, Map<Long, Long>> bizModelRefDimView,
                              Map<Long, Map<Long, Long>> dimPresetViewByModelMap,
                              Long currentModelId){

            // A model with no entry gets empty maps, so the later loops simply do nothing instead
            // of failing on null.
            Map<Long, List<Map<String, Object>>> dimPresetBaseViews = dimPresetBaseViewsByModelMap.getOrDefault(currentModelId, new HashMap<>(1));
            Map<Long, Dimension> dimensionMap = dimensionMapByModel.getOrDefault(currentModelId, new HashMap<>(1));
            Map<Long, Long> dimBaseViewMap = dimPresetViewByModelMap.getOrDefault(currentModelId, new HashMap<>(1));

            Map<String, Long> dimShortNumIdMap = new HashMap<>(dimensionMap.size());
            // Keys are the string form of each dimension's short number, matching what records
            // return from getDimNumsStr; two dimensions with the same string leave only the last
            // one.
            dimensionMap.values().forEach(dim -> dimShortNumIdMap.put(DimMembPermUtil.getDimShortNumsStr(dim.getShortNumber()), dim.getId()));

            Map<Long, Pair<Long, Long>> rootMemberIdMap = new HashMap<>(16);
            Map<Long, Long> vrMemberViewMap = new HashMap<>(16);//"获取成员所在视图"(第二视图有，而基础视图没有的)
            Map<Long, Set<Long>> viewMemberIdMap = new HashMap<>(16);//"获取成员所在视图"(成员号重复会有误差)
            selDimMemberInfo(dimPresetBaseViews, rootMemberIdMap, vrMemberViewMap, viewMemberIdMap, alreadyViewMemberHasChildMapByView, dimBaseViewMap);

            updateManagerPerm(rootMemberIdMap, dimPresetBaseViews, dimShortNumIdMap, viewMemberIdMap, currentModelId);
            updateDataPerm(rootMemberIdMap, vrMemberViewMap, dimShortNumIdMap, bizModelRefDimView, dimBaseViewMap, currentModelId);

    }

    /**
     * 查询维度成员信息
     */
    private static void selDimMemberInfo(Map<Long, List<Map<String, Object>>> dimPresetBaseViews,
                                         Map<Long, Pair<Long, Long>> rootMemberIdMap,
                                         Map<Long, Long> vrMemberViewMap,
                                         Map<Long, Set<Long>> viewMemberIdMap,
                                         Map<Long, List<kd.epm.eb.common.cache.impl.Member>> alreadyViewMemberHasChildMapByView,
                                         Map<Long, Long> dimBaseViewMap) {
        //视图id -> 根节点成员id
        Map<Long, Long> rootMemberViewMap = new HashMap<>(16);
        // The base view of a dimension is its preset view as given by dimBaseViewMap.
        Set<Long> baseViewSet = new HashSet<>(dimBaseViewMap.values());
        alreadyViewMemberHasChildMapByView.forEach((viewId, members) -> {
            Set<Long> memberIdSet = new HashSet<>(members.size());
            boolean isNotBaseView = !baseViewSet.contains(viewId);
            for (Member member : members) {
                ViewUpMember _member = (ViewUpMember)member;
                // A member with an empty parent id is taken as the view's root; if a view lists
                // several, the last one read is kept.
                if(IDUtils.isEmptyLong(_member.getParentId())){
                    rootMemberViewMap.put(viewId, _member.getMemberId());
                }
                memberIdSet.add(_member.getMemberId());
                // New members are only recorded for non-base views; if one member id is new in two
                // views, the view read later overwrites the earlier one.
                if(_member.isNewMember() && isNotBaseView){
                    vrMemberViewMap.put(_member.getMemberId(), viewId);
                }
            }
            viewMemberIdMap.put(viewId, memberIdSet);
        });

        //构造数据 原来的视图根节点id,新视图根节点id
        dimPresetBaseViews.values().forEach(viewList->{
            Long baseView = null;
            List<Long> bizViews = new ArrayList<>(viewList.size());
            for (Map<String, Object> viewInfo : viewList){
                Long viewId = (Long)viewInfo.get("fid");
                // fsource "1" marks the base view and every other entry is a business view; with
                // two "1" entries the last one wins.
                if ("1".equals(viewInfo.get("fsource"))) {
                    baseView = viewId;
                } else {
                    bizViews.add(viewId);
                }
            }

            // A pair is stored only when both roots are known, e.g. base root 10 with business
            // roots 20 in view 2 and 30 in view 3 gives {2:(10,20), 3:(10,30)}; views without a
            // root get no pair, so no root swap happens for them later.
            if(baseView != null && bizViews.size() >0){
                Long oldRoot = rootMemberViewMap.get(baseView);
                if(oldRoot != null){
                    for (Long _viewId : bizViews){
                        Long newRoot = rootMemberViewMap.get(_viewId);
                        if(newRoot != null){
                            rootMemberIdMap.put(_viewId, new Pair<>(oldRoot, newRoot));
                        }
                    }
                }
            }
        });
    }

    /**
     * 更新管理权限
     */
    private static void updateManagerPerm(Map<Long, Pair<Long, Long>> rootMemberIdMap,
                                          Map<Long, List<Map<String, Object>>> dimPresetBaseViews,
                                          Map<String, Long> dimShortNumIdMap,
                                          Map<Long, Set<Long>> viewMemberIdMap,
                                          Long currentModelId){
        //读主表（只取一种2：管理权限）
        Map<Long, DimMembPermRecord>  permRecordMap = MembPermRecordUtil.readMainRecordByModel(currentModelId, PermGroupEnum.MANAGER);
        // Without manager records there is nothing to queue, so neither batch call runs.
        if(permRecordMap.isEmpty()){return;}

        List<DimMembPermRecord> toSaveMainRecord = new ArrayList<>(16);
        List<Object[]> toUpRecords = new ArrayList<>(16);
        permRecordMap.values().forEach(mainRecord -> {
            Map<Integer, DimMembPermDetailRecord[]> toSaveDetailRecord = new HashMap<>(16);
            String dimNumsStr = mainRecord.getDimNumsStr();
            // An unresolved dimension string gives a null id, the view lookup then returns null
            // and the record is skipped.
            Long dimId = dimShortNumIdMap.get(dimNumsStr);
            List<Map<String, Object>> baseViews = dimPresetBaseViews.get(dimId);
            if(baseViews == null || mainRecord.getAllDetailRecords().size() <= 0){
                return;
            }

            Counter rowCounter = new Counter();
            // get() cannot fail here because records with no rows returned above; the counter is
            // seeded with the largest existing row key so that new rows are numbered on from it.
            rowCounter.setSize(mainRecord.getAllDetailRecords().keySet().stream().max(Integer::compareTo).get());
            for (Map<String, Object> view : baseViews){
                Long viewId = (Long)view.get("fid");
                boolean isBaseView = "1".equals(view.get("fsource"));
                //基础视图下，只需要更新【成员】视图数
                if(isBaseView){
                    // Only the first entry of each row is checked, since a manager row holds a
                    // single member; matching rows are queued by entry id to take the base view
                    // id.
                    mainRecord.getAllDetailRecords().values().forEach(memberRecords -> {
                        if(memberRecords[0].isMember()) {
                            //区分视图
                            toUpRecords.add(new Object[]{viewId, memberRecords[0].getEntryId()});
                        }
                    });

                } else {
                    //重复的成员号--》导致多个预置视图对应一个真实视图获取错误
                    Set<Long> memberIdMap = viewMemberIdMap.get(viewId);
                    // A business view with no loaded member list contributes no rows.
                    if(memberIdMap == null){
                        continue;
                    }
                    Pair<Long, Long> rootMemberInfo = rootMemberIdMap.get(viewId);
                    mainRecord.getAllDetailRecords().values().forEach(memberRecords -> {
                        DimMembPermDetailRecord memberRecord = memberRecords[0];//管理权限就一个成员
                        boolean contains = memberIdMap.contains(memberRecord.getMemberId());
                        // A row is copied when its member lies in this view or is the base root,
                        // e.g. row member 10 with pair (10,20) and 10 absent from view 2 becomes a
                        // copy for view 2 with member 20.
                        if(contains || (rootMemberInfo != null && IDUtils.equals(memberRecord.getMemberId(), rootMemberInfo.p1))){
                            DimMembPermDetailRecord _detailRecord = memberRecord.cloneObj();
                            _detailRecord.setViewId(viewId);//更换为 第一视图 id
                            if(!contains){
                                _detailRecord.setMemberId(rootMemberInfo.p2);//更换为第一视图的根节点
                            }
                            rowCounter.addOne();
                            // Each copy gets a fresh row key, so copies for different views never
                            // overwrite each other.
                            toSaveDetailRecord.put(rowCounter.getSize(), new DimMembPermDetailRecord[]{_detailRecord});
                        }
                    });
                }
            }

            // The record's detail map is replaced by the copies alone; base-view rows were already
            // queued by entry id above, and a record with no copies is not saved.
            if(!toSaveDetailRecord.isEmpty()){
                mainRecord.getAllDetailRecords().clear();
                mainRecord.getAllDetailRecords().putAll(toSaveDetailRecord);
                toSaveMainRecord.add(mainRecord);
            }
        });

        //更新 成员视图数
        MembPermRecordUtil.updateDetailRecord4View(toUpRecords);
        //保存
        MembPermRecordUtil.saveDetailRecord(toSaveMainRecord, true);
    }


    /**
     * 数据权限
     * 更新成员视图数使用原成员号，再更新视图数。
     */
    private static void updateDataPerm(Map<Long, Pair<Long, Long>> rootMemberIdMap,
                                       Map<Long, Long> vrMemberViewMap,
                                       Map<String, Long> dimShortNumIdMap,
                                       Map<Long, Map<Long, Long>> bizModelDimViewMap,
                                       Map<Long, Long> dimBaseViewMap,Long currentModelId){
        //读主表（只取一种1：控制策略）
        Map<Long, DimMembPermRecord>  permRecordMap = MembPermRecordUtil.readMainRecordByModel(currentModelId, PermGroupEnum.DATA);
        if(permRecordMap.isEmpty()){return;}

        //应用模型 + 预置视图 = [业务模型Id]
        Map<Long, Set<Long>> baseViewBizModelsMap = new HashMap<>(16);
        // Collects, per preset base view, the business models whose view for that dimension is
        // that base view, e.g. models 7 and 8 both using base view 5 give {5:[7,8]}.
        bizModelDimViewMap.forEach((bizModelId, dimViewMap)->{
            dimViewMap.forEach((dimId, viewId) -> {
                if(viewId.equals(dimBaseViewMap.get(dimId))){
                    baseViewBizModelsMap.computeIfAbsent(viewId, key -> new HashSet<>(16)).add(bizModelId);
                }
            } );
        });

        List<DimMembPermRecord> toSaveMainRecord = new ArrayList<>(16);
        List<Object[]> toUpRecords1 = new ArrayList<>(16);
        List<Object[]> toUpRecords2 = new ArrayList<>(16);//更新成员视图数时，同时更新成员（针对跨应用模型）
        permRecordMap.values().forEach(mainRecord ->{
            List<String> shortNums = DimMembPermUtil.getDimShortNumsByStr(mainRecord.getDimNumsStr(), true);
            Long bizModelId = mainRecord.getBizCtrlRangeId();
            // Records without a business model id are not touched.
            if(IDUtils.isNotEmptyLong(bizModelId)) {
                //该数据权限分录的同行数据的维度成员,需要取该分录所对应的业务模型的视图（预置视图->真实视图）
                Map<Long, Long> dimViewMap = bizModelDimViewMap.get(bizModelId);
                if(dimViewMap == null){return;}
                // index is this dimension's column in each detail row and is advanced on every
                // path, including skips, so later dimensions stay aligned; for short numbers [A,B]
                // with A unknown, B still reads column 1.
                int index = 0;
                for (String dimShortNum : shortNums){
                    Long dimId = dimShortNumIdMap.get(dimShortNum);
                    if(dimId == null){index ++; continue;}
                    Long viewId = dimViewMap.get(dimId);
                    if(viewId == null){index ++; continue;}
                    // Pairs exist only for business views, so rows under a base view never have
                    // their root swapped.
                    Pair<Long, Long> rootMemberInfo = rootMemberIdMap.get(viewId);
                    for (DimMembPermDetailRecord[] memberRecord : mainRecord.getAllDetailRecords().values()){
                        boolean upMember = false;
                        if(memberRecord[index].isMember()){
                            // A member that is new in a non-base view takes that view directly,
                            // and no root swap is tried.
                            Long vrViewId = vrMemberViewMap.get(memberRecord[index].getMemberId());
                            if(vrViewId != null){
                                memberRecord[index].setViewId(vrViewId);
                            } else {
                                if(rootMemberInfo != null && IDUtils.equals(rootMemberInfo.p1, memberRecord[index].getMemberId())){
                                    memberRecord[index].setMemberId(rootMemberInfo.p2);//更换为第一视图的根节点
                                    upMember = true;
                                }
                                memberRecord[index].setViewId(viewId);
                            }

                            // Rows whose member changed need both member and view written, so they
                            // go to a separate batch from view-only changes.
                            if(upMember){
                                toUpRecords2.add(new Object[]{memberRecord[index].getViewId(), memberRecord[index].getMemberId(), memberRecord[index].getEntryId()});
                            } else {
                                toUpRecords1.add(new Object[]{memberRecord[index].getViewId(), memberRecord[index].getEntryId()});
                            }
                        }
                    }

                    //单维度的权限记录，复制到引用同一预置视图的其他业务模型
                    if(shortNums.size() == 1){
                        // Only single-dimension records are copied, and only when more than one
                        // business model shares this base view; the source model itself is
                        // excluded, so the copies go to the others.
                        Set<Long> refBizModelIds = baseViewBizModelsMap.get(viewId);
                        if(refBizModelIds != null && refBizModelIds.size() > 1){
                            for (Long _bizModelId : refBizModelIds){
                                if(!bizModelId.equals(_bizModelId)){
                                    // The clone is taken after the in-place edits above, so it is
                                    // made from the record with its view and member ids already
                                    // updated.
                                    DimMembPermRecord newPermRecord = mainRecord.cloneObj();
                                    newPermRecord.setBizModelId(_bizModelId);
                                    toSaveMainRecord.add(newPermRecord);
                                }
                            }
                        }
                    }
                    // Advances to the next column for the following dimension.
                    index ++;
                }
            }
        });

        //更新 成员视图数
        MembPermRecordUtil.updateDetailRecord4View(toUpRecords1);
        // View-only updates run first, then view-and-member updates, and the cloned records for
        // other business models are saved last.
        MembPermRecordUtil.upDetailRecord4ViewAndMember(toUpRecords2);

        //保存多个业务模型的数据权限
        MembPermRecordUtil.savePermRecord(toSaveMainRecord);
    }

}
