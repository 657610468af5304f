package kd.epm.eb.business.DimensionView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.UpgradeDimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;

public class ViewMemberUpgradeService {
    /**
     * 更新分析视图成员的来源
     * 预置OR引用 预置编辑OR外部引用 分析OR内部引用 预置根成员OR新增
     *
     * @param dimViewMapByBaseView        所有维度所有基础视图
     * @param baseAnalViewMap             基础视图以及基础视图下的分析视图映射
     * @param allViewMemIdDimViewMemberMapByViewId         所有维度所有视图下的视图成员
     * @param dimensionMapByModel         模型下所有维度
     */

    private static void updateAnalViewMemberSource(Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView, Map<Long, List<Long>> baseAnalViewMap,
                                                   Map<Long, Map<Long, UpgradeDimensionViewMember>> allViewMemIdDimViewMemberMapByViewId, Map<Long, Map<Long, Dimension>> dimensionMapByModel) {
        List<Object[]> viewMemberMemberSourceUpdateParams = new ArrayList<>(16);
        //需要更新的视图成员来源
        for (Map.Entry<Long, List<Long>> entry : baseAnalViewMap.entrySet()) {
            Long baseView = entry.getKey();
            Map<Long, Map<String, Object>> viewMap = dimViewMapByBaseView.get(baseView);
            List<Long> analViews = entry.getValue();

            for (Long analView : analViews) {
                // 获取基础视图的成员来源
                Map<String, Object> view = viewMap.get(baseView);
                if(view == null){
                    continue;
                }
                Map<Long, UpgradeDimensionViewMember> viewMemberMap = allViewMemIdDimViewMemberMapByViewId.get(analView);
                if(viewMemberMap == null){
                    continue;
                }

                Long modelId = (Long) view.get("fmodelid");
                Long dimId = (Long) view.get("fdimensionid");
                String memberSource = (String) view.get("fsource");
                Dimension dimension = dimensionMapByModel.get(modelId).get(dimId);
                String noneNumber = dimension.getNoneNumber();

                //非系统维度展开根视图成员->预置根成员、正常成员、无->外引
                List<UpgradeDimensionViewMember> roots = viewMemberMap.values().stream().filter(e -> e.getLevel() == 1).collect(Collectors.toList());
                for (UpgradeDimensionViewMember root : roots) {
                    viewMemberMemberSourceUpdateParams.add(new Object[]{ViewMemberSourceEnum.PRESET.getIndex(), root.getViewMemberId()});
                }

                //非新增算内外
                List<UpgradeDimensionViewMember> refViewMembers = viewMemberMap.values().stream().filter(e -> !ViewMemberSourceEnum.ADD.getIndex().equals(e.getViewMembersource())).collect(Collectors.toList());
                for (UpgradeDimensionViewMember refViewMember : refViewMembers) {
                    // getNumber() must not be null on any member, or this comparison throws.
                    if(refViewMember.getLevel() != 1 && !refViewMember.getNumber().equals(noneNumber)){
                        //如果是预置正常维度
                        if(("1").equals(memberSource)){
                            viewMemberMemberSourceUpdateParams.add( new Object[]{ViewMemberSourceEnum.INNER_REF.getIndex(), refViewMember.getViewMemberId()});
                        }else{
                            viewMemberMemberSourceUpdateParams.add( new Object[]{ViewMemberSourceEnum.OUTER_REF.getIndex(), refViewMember.getViewMemberId()});
                        }
                    }
                }

                if(!dimension.isSysDim()){
                    //无添加
                    List<UpgradeDimensionViewMember> nones = viewMemberMap.values().stream().filter(e -> e.getNumber().equals(noneNumber)).collect(Collectors.toList());
                    for (UpgradeDimensionViewMember none : nones) {
                        if(("1").equals(memberSource)){
                            viewMemberMemberSourceUpdateParams.add( new Object[]{ViewMemberSourceEnum.INNER_REF.getIndex(), none.getViewMemberId()});
                        }else{
                            viewMemberMemberSourceUpdateParams.add( new Object[]{ViewMemberSourceEnum.OUTER_REF.getIndex(), none.getViewMemberId()});
                        }
                    }
                }

            }
        }
        viewMemberMemberSourceUpdateRows("t_eb_viewmember", viewMemberMemberSourceUpdateParams);
    }

    /**
     * 更新拥有符号的成员到isLeaf true
     *
     * @param changeIsLeafMap        拥有符号的成员
     * @param alreadyViewMemberMapByView         各视图下已有的视图成员
     */

    private static void updateViewMemberChangeIsLeaf(Map<Long, Set<Long>> changeIsLeafMap, Map<Long, List<Member>> alreadyViewMemberMapByView) {
        List<Object[]> viewMemberChangeIsLeafUpdateParams = new ArrayList<>(16);
        //没有子成员的才更新为叶子
        for (Map.Entry<Long, List<Member>> entry : alreadyViewMemberMapByView.entrySet()) {
            Long viewId = entry.getKey();
            if(!changeIsLeafMap.containsKey(viewId)){
                continue;
            }
            List<Member> viewMembers = entry.getValue();
            Set<Long> changeIsLeafSet = changeIsLeafMap.get(viewId);
            for (Long viewMemId : changeIsLeafSet) {
                // A member flagged in changeIsLeafMap is set to leaf only when no member of the
                // same view has it as parent. Checking each member scans the whole list, so the
                // cost is members × flagged members per view. Views missing from
                // alreadyViewMemberMapByView are never updated.
                if(viewMembers.stream().noneMatch(e -> e.getParentId().equals(viewMemId))){
                    // Parameter order is {fisleaf, fid}.
                    viewMemberChangeIsLeafUpdateParams.add( new Object[]{true,viewMemId});
                }
            }
        }
        viewMemberChangeIsLeafUpdateRows("t_eb_viewmember", viewMemberChangeIsLeafUpdateParams);
    }

    /**
     * 按维度取预置视图以及其对应的非预置基础视图
     *
     * @param dimPresetBaseViewsByModelMap      模型下所有维度的基础视图
     * @return Map<Long, List<Long>> presetBaseViewsMap       预置视图以及对应的基础视图映射(预置编辑key，对应的基础编辑视图集合)
     */
    private static Map<Long, List<Long>> getPresetBaseViewsMap(Map<Long, Map<Long, List<Map<String, Object>>>> dimPresetBaseViewsByModelMap) {
        Map<Long, List<Long>> presetBaseViewsMap = new HashMap<>(16);

        dimPresetBaseViewsByModelMap.forEach((tempModel, dimPresetBaseViewMap) ->

                //0表示没有预置视图、其他表示有预置视图
                dimPresetBaseViewMap.forEach((tempDim, presetBaseViews) -> {
                    // 0L is the key for dimensions without a "1" (preset) view. Their non-preset
                    // views from all models and dimensions are merged into a single list under 0L.
                    // Only the first preset view found is used, and any other preset views are
                    // left out of the value lists.
                    Long presetView = 0L;
                    //(正常,"1"预置、"0"编辑) 取第一个预置视图
                    for (Map<String, Object> presetBaseView : presetBaseViews) {
                        String source = (String) presetBaseView.get("fsource");
                        if (("1").equals(source)){
                            presetView = (Long) presetBaseView.get("fid");
                            break;
                        }

                    }

                    //（预置视图，预置视图对应的基础视图）
                    List<Long> baseViews = presetBaseViewsMap.computeIfAbsent(presetView, k -> Lists.newArrayListWithExpectedSize(16));

                    for (Map<String, Object> presetBaseView : presetBaseViews) {
                        String source = (String) presetBaseView.get("fsource");
                        if (!("1").equals(source)){
                            baseViews.add((Long) presetBaseView.get("fid"));
                        }
                    }
                })

        );

        return presetBaseViewsMap;
    }

    /**
     * 更新分析视图以及基础视图底下的成员的外引/内引
     * 1、预置视图下的视图成员的外引更新为对应的预置视图
     * 2、没有对应预置视图的基础视图的视图成员的内引更新为当前视图
     * 3、有对应预置视图的基础视图的视图成员的外引更新为其预置视图
     *
     * @param modelIdArray  模型ID数组(默认一个或者多个)
     * @param baseAnalViewMap   基础视图以及基础视图底下的分析视图映射
     * @param presetBaseViewsMap    预置视图以及对应的基础编辑视图映射(预置编辑key，对应的基础编辑视图集合)
     */
    private static void updateViewMemberRefView(Object[] modelIdArray, Map<Long, List<Long>> baseAnalViewMap, Map<Long, List<Long>> presetBaseViewsMap, Long ctDimPresetViewId) {
        //视图下的视图成员
        Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> dimensionViewMemberMapUseRefView = getDimensionViewMemberMapByModelsUseRefView(modelIdArray);
        List<Object[]> viewMemberRefViewUpdateParams = new ArrayList<>(16);
        Map<Long, Long> editBaseViewMap = new HashMap<>(16);
        //翻转：key基础视图，value对应的预置视图
        presetBaseViewsMap.forEach((srcView, baseTarViews) -> baseTarViews.forEach(baseTarView -> editBaseViewMap.put(baseTarView, srcView)));

        //直接更新预置视图和基础视图底下的编辑视图/分析视图的视图成员  分析拿不到基础编辑的分析视图
        presetBaseViewsMap.forEach((srcViewId, tarViews) -> {
            //源视图下的视图成员
            Map<Long, List<UpgradeDimensionViewMember>> srcViewDimViewMemMap = dimensionViewMemberMapUseRefView.get(srcViewId);
            //一般情况下源视图是预置视图，并且以下代码会把预置视图底下的编辑视图/分析视图的视图成员的外引更新为对应的预置视图
            //如果源视图是科目的预置视图，则会把预置编辑视图底下的编辑视图/分析视图的视图成员的内引更新为当前视图，预置编辑视图底下的分析视图的视图成员的外引更新为预置视图
            String refIndex = ViewMemberSourceEnum.OUTER_REF.getIndex();
            // The preset view of the change type dimension marks its target members as INNER_REF,
            // while every other preset view marks them as OUTER_REF. In both cases frefview is set
            // to the preset view.
            if(srcViewId.equals(ctDimPresetViewId)){
                refIndex = ViewMemberSourceEnum.INNER_REF.getIndex();
            }
            for (Long tarView : tarViews) {
                //tarView要么是科目的的编辑视图、要么是基础编辑视图底下的编辑视图/分析视图

                Map<Long, List<UpgradeDimensionViewMember>> tarViewDimViewMemMap = dimensionViewMemberMapUseRefView.get(tarView);
                if(srcViewDimViewMemMap == null || tarViewDimViewMemMap == null){
                    continue;
                }
                for (Map.Entry<Long, List<UpgradeDimensionViewMember>> viewMemberEntry : tarViewDimViewMemMap.entrySet()) {
                    Long memberId = viewMemberEntry.getKey();
                    List<UpgradeDimensionViewMember> viewMembers = viewMemberEntry.getValue();
                    //源视图不包含编辑视图的该成员，跳过
                    if (!srcViewDimViewMemMap.containsKey(memberId)) {
                        continue;
                    }
                    for (UpgradeDimensionViewMember viewMember : viewMembers) {
                        //内、外引才更新
                        boolean hasRef = viewMember.getViewMembersource().equals(ViewMemberSourceEnum.INNER_REF.getIndex())
                                || viewMember.getViewMembersource().equals(ViewMemberSourceEnum.OUTER_REF.getIndex());
                        if (hasRef) {
                            // Parameter order is {frefview, fmembersource, fid}, and it must match
                            // the update that viewMemberRefViewUpdateRows runs. A member can be
                            // added by both loops, which would issue two updates for the same id.
                            viewMemberRefViewUpdateParams.add(new Object[]{srcViewId, refIndex, viewMember.getViewMemberId()});
                        }
                    }
                }
            }
        });

        //直接更新普通基础视图底下的分析视图的视图成员   非普通基础视图的分析视图到其对应的编辑视图
        baseAnalViewMap.forEach((srcViewId, tarViews) -> {
            //源视图下的视图成员
            Map<Long, List<UpgradeDimensionViewMember>> srcViewDimViewMemMap = dimensionViewMemberMapUseRefView.get(srcViewId);
            //如果编辑基础map包含了当前的基础视图，则new的引用源视图指向对应的编辑视图，否则指向自己
            Long refView = srcViewId;
            String refIndex = ViewMemberSourceEnum.INNER_REF.getIndex();
            // A base view that sits under a preset view (from the inverted editBaseViewMap) makes
            // its analysis members refer to that preset view as OUTER_REF. A plain base view makes
            // them refer to itself as INNER_REF.
            if(editBaseViewMap.containsKey(srcViewId)){
                refView = editBaseViewMap.get(srcViewId);
                refIndex = ViewMemberSourceEnum.OUTER_REF.getIndex();
            }
            for (Long tarView : tarViews) {
                Map<Long, List<UpgradeDimensionViewMember>> tarViewDimViewMemMap = dimensionViewMemberMapUseRefView.get(tarView);
                if(srcViewDimViewMemMap == null || tarViewDimViewMemMap == null){
                    continue;
                }
                for (Map.Entry<Long, List<UpgradeDimensionViewMember>> viewMemberEntry : tarViewDimViewMemMap.entrySet()) {
                    Long memberId = viewMemberEntry.getKey();
                    List<UpgradeDimensionViewMember> viewMembers = viewMemberEntry.getValue();
                    //源视图不包含编辑视图的该成员，跳过
                    if (!srcViewDimViewMemMap.containsKey(memberId)) {
                        continue;
                    }
                    for (UpgradeDimensionViewMember viewMember : viewMembers) {
                        //内、外引才更新
                        boolean hasRef = viewMember.getViewMembersource().equals(ViewMemberSourceEnum.INNER_REF.getIndex())
                                || viewMember.getViewMembersource().equals(ViewMemberSourceEnum.OUTER_REF.getIndex());
                        if (hasRef) {
                            viewMemberRefViewUpdateParams.add(new Object[]{refView, refIndex, viewMember.getViewMemberId()});
                        }
                    }
                }
            }
        });

        viewMemberRefViewUpdateRows("t_eb_viewmember", viewMemberRefViewUpdateParams);


    }



    /**
     * 查询所有模型下视图的视图成员
     *
     * @param modelIdArray   modelId集合
     * @return Map<viewId,Map<memberId,List<视图成员>>> 查询的视图成员Map
     */

    private static Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> getDimensionViewMemberMapByModelsUseRefView(Object[] modelIdArray) {
        //按视图、成员存放视图成员
        Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> allViewMemIdDimViewMemberMapByViewIdUseRefView = new HashMap<>(16);
        SqlBuilder sqlBuilderViewMem = new SqlBuilder();
        sqlBuilderViewMem.append("select fid,fmemberid,fviewid,fmembersource,frefview,fnumber from t_eb_viewmember where ");
        sqlBuilderViewMem.appendIn("fmodelid", modelIdArray);
        DataSet rowsViewMemUseRefView = queryDatasetBySql(sqlBuilderViewMem, "queryViewMemUseRefView");

        // A null or empty result returns an empty map, and callers then skip every view because
        // their lookups return null.
        if (rowsViewMemUseRefView != null && !rowsViewMemUseRefView.isEmpty()) {
            while (rowsViewMemUseRefView.hasNext()) {
                Row row = rowsViewMemUseRefView.next();
                Long viewId = row.getLong("fviewid");
                Long memberId = row.getLong("fmemberid");

                Map<Long, List<UpgradeDimensionViewMember>> viewMembersMapByMemberId = allViewMemIdDimViewMemberMapByViewIdUseRefView.computeIfAbsent(viewId, k -> Maps.newHashMapWithExpectedSize(16));
                List<UpgradeDimensionViewMember> viewMembers = viewMembersMapByMemberId.computeIfAbsent(memberId, k -> Lists.newArrayListWithExpectedSize(16));
                UpgradeDimensionViewMember dimViewMember = new UpgradeDimensionViewMember();
                dimViewMember.setViewMemberId(row.getLong("fid"));
                dimViewMember.setMemberId(memberId);
                dimViewMember.setView(viewId);
                dimViewMember.setViewMembersource(row.getString("fmembersource"));
                Long refView = row.getLong("frefview");
                // A missing frefview is stored as 0 so callers can compare it without null checks.
                if (refView == null) {
                    refView = 0L;
                }
                dimViewMember.setRefview(refView);
                dimViewMember.setNumber(row.getString("fnumber"));
                viewMembers.add(dimViewMember);
            }
        }

        return allViewMemIdDimViewMemberMapByViewIdUseRefView;
    }



    /**
     * 保存所有模型下变动类型编辑基础视图、编辑分析视图的视图成员
     *
     * @param ctViewMembersMapByModel      视图下的变动类型视图成员
     */
    private static void insertCtViewMembers(Map<Long, Long> ctDimensionMapByModel,
                                            Map<Long, Map<Long, List<Long>>> dimViewsByModelMap,
                                            Map<Long, Map<Long, List<UpgradeDimensionViewMember>>> ctViewMembersMapByModel,
                                            Map<Long, List<Long>> presetBaseViewsMap ){
        List<Object[]> insertCtViewMemberList = new ArrayList<>(16);

        //变动类型编辑基础视图、编辑分析视图的视图成员
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : dimViewsByModelMap.entrySet()) {
            Long tempModelId = entry.getKey();
            Long ctDimId = ctDimensionMapByModel.get(tempModelId);
            //模型下各维度对应的分析、基础视图
            Map<Long, List<Long>> dimViewsMap = entry.getValue();
            //变动类型对应的基础、分析视图
            List<Long> ctViews = dimViewsMap.get(ctDimId);
            //变动类型
            Map<Long, List<UpgradeDimensionViewMember>> ctMembersMapByViewId = ctViewMembersMapByModel.get(tempModelId);
            //变动类型基础视图-视图成员
            List<UpgradeDimensionViewMember> baseCtMembers = ctMembersMapByViewId.get(0L);

            for (Long ctView : ctViews) {
                //memViewMap  （key成员id，value视图成员id）
                Map<Long, Long> memViewMap = new HashMap<>(16);
                //是否预置视图，是则预置 否则 内引
                boolean isPresetView = presetBaseViewsMap.containsKey(ctView);
                String baseCtMemberSource = isPresetView ? ViewMemberSourceEnum.PRESET.getIndex() : ViewMemberSourceEnum.INNER_REF.getIndex();

                //必须要根据视图成员内介获取==》外介id
                for (UpgradeDimensionViewMember baseCtMember : baseCtMembers) {
                    long vid = GlobalIdUtil.genGlobalLongId();
                    baseCtMember.setViewMemberId(vid);
                    baseCtMember.setViewMembersource(baseCtMemberSource);
                    baseCtMember.setView(ctView);

                    memViewMap.put(baseCtMember.getMemberId(), vid);
                }
                //全部成员 基础——再拼分析
                List<UpgradeDimensionViewMember> needUpgradeCtMembers = new ArrayList<>(16);
                needUpgradeCtMembers.addAll(baseCtMembers);
                //分析
                List<UpgradeDimensionViewMember> tempCtViewMembers = ctMembersMapByViewId.get(ctView);
                if (CollectionUtils.isNotEmpty(tempCtViewMembers)) {
                    //初始化外介id
                    for (UpgradeDimensionViewMember tempCtViewMember : tempCtViewMembers) {
                        long vid = GlobalIdUtil.genGlobalLongId();
                        tempCtViewMember.setViewMemberId(vid);

                        // An analysis member with the same member id as a base member replaces it
                        // in memViewMap, so its children are linked to the analysis row instead of
                        // the base row.
                        memViewMap.put(tempCtViewMember.getMemberId(), vid);

                        //只更新非预置的视图成员
                        if (tempCtViewMember.getViewMembersource().equals(ViewMemberSourceEnum.PRESET.getIndex())){
                            continue;
                        }

                        //除预置外都是新增
                        tempCtViewMember.setViewMembersource(ViewMemberSourceEnum.ADD.getIndex());
                    }
                    needUpgradeCtMembers.addAll(tempCtViewMembers);

                }
                List<Object[]> tempSave = new ArrayList<>(16);
                Long rootVid = 0L;
                for (UpgradeDimensionViewMember needUpgradeCtMember : needUpgradeCtMembers) {
                    // If several rows carry the ChangeType number, the last one in list order,
                    // base members first and then analysis members, becomes the root.
                    if (needUpgradeCtMember.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())){
                        //变动类型root
                        rootVid = needUpgradeCtMember.getViewMemberId();
                    }
                    // Empty names are written as "_" and empty simple names as a single space, so
                    // those columns never receive an empty value.
                    String name = StringUtils.isEmpty(needUpgradeCtMember.getLocaleName()) ? "_" :needUpgradeCtMember.getLocaleName();
                    String simpleName = StringUtils.isEmpty(needUpgradeCtMember.getLocaleSimpleName()) ? " " : needUpgradeCtMember.getLocaleSimpleName();
                    // Column order must match the field list passed to insertRows, and index 15
                    // (fparentid) is read back in the loop below.
                    tempSave.add(new Object[]{
                            needUpgradeCtMember.getViewMemberId()
                            , name
                            , needUpgradeCtMember.getNumber()
                            , simpleName
                            , needUpgradeCtMember.getShowNumber()
                            , needUpgradeCtMember.getModel()
                            , needUpgradeCtMember.getDimension()
                            , needUpgradeCtMember.getMemberId()
                            , needUpgradeCtMember.getView()
                            , needUpgradeCtMember.getAggOprtSign()
                            , needUpgradeCtMember.getLevel()
                            , needUpgradeCtMember.getDseq()
                            , needUpgradeCtMember.getLongNumber()
                            , needUpgradeCtMember.isLeaf()
                            , needUpgradeCtMember.getViewMembersource()
                            , needUpgradeCtMember.getParentId()
                            , needUpgradeCtMember.isEnable()
                            , needUpgradeCtMember.getDisable()
                            , needUpgradeCtMember.getModifyDate()
                            , needUpgradeCtMember.getModifier()
                            , needUpgradeCtMember.getStatus()
                            , needUpgradeCtMember.isShowChildren()
                            , needUpgradeCtMember.isShowSelf()
                            , getRefView(needUpgradeCtMember)
                            , needUpgradeCtMember.getInnerOrg()
                            , needUpgradeCtMember.getOuterOrg()
                            , needUpgradeCtMember.getSyncStatus()
                            , needUpgradeCtMember.getSyncDate() == null ? null : needUpgradeCtMember.getSyncDate()
                            , needUpgradeCtMember.getMergernode()
                            , needUpgradeCtMember.getOffsetEntry()
                    });
                }
                // Second pass over the collected rows: column 15 still holds the member's own
                // parent member id and is rewritten to that parent's new view member id from
                // memViewMap. It must run after both the base and analysis members of this view
                // have been given ids, because the parent may be in either list.
                for (Object[] viewMem : tempSave) {
                    Long parent = (Long) viewMem[15];
                    if (memViewMap.containsKey(parent)) {
                        viewMem[15] = memViewMap.get(parent);
                    } else if(parent != 0L) {
                        //父成员不在当前视图中的，挂到变动类型根成员下
                        viewMem[15] = rootVid;
                    }
                }
                insertCtViewMemberList.addAll(tempSave);
            }

        }
        insertRows("fid,fname,fnumber,fsimplename,fshownumber,fmodelid,fdimensionid,fmemberid,fviewid,faggoprt,flevel,fdseq,flongnumber,fisleaf,fmembersource,fparentid,fenable,fdisable,fmodifydate,fmodifier,fstatus,fshowchildren,fshowself,frefview,fisinnerorg,fisouterorg,fsyncstatus,fsyncdate,fmergernode,fisoffsetentry",
                "t_eb_viewmember",insertCtViewMemberList);


    }


    private static Long getRefView(UpgradeDimensionViewMember upgradeDimensionViewMember) {
        if (upgradeDimensionViewMember == null ) return 0L;
        Long refView = upgradeDimensionViewMember.getRefview();
        if (refView == null ) return 0L;
        return refView;
    }

}
