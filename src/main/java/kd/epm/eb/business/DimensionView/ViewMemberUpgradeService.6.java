package kd.epm.eb.business.DimensionView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.UpgradeDimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;

// Service class responsible for upgrading members of dimension views
// Main function: Upgrade members in analytical views based on members in base views
public class ViewMemberUpgradeService {

    private static final String STORAGE_TYPE = "fstoragetype";

    /**
     * Copies attributes from the source-member table onto every upgrade member that shares the
     * same source member id. Each row is matched by fid; rows with no matching group are skipped.
     * The three flags pick which table-specific columns are read, so fieldStr must select those
     * columns or the getters fail.
     */
    private static void getRootMemberByIds(String table,
                                           List<UpgradeDimensionViewMember> tepMembers,
                                           boolean entTable,
                                           boolean definedTable,
                                           boolean ctTable,
                                           String fieldStr) {

        // Several view members can point to the same source member, so rows are fanned out by
        // group rather than matched one to one.
        Map<Long, List<UpgradeDimensionViewMember>> grpSourceMemberMap = tepMembers.stream().collect(Collectors.groupingBy(UpgradeDimensionViewMember::getSourceMemberId));

        SqlBuilder sqlBuilderMember = new SqlBuilder();
        sqlBuilderMember.append("select ")
                .append(fieldStr)
                .append(" from ")
                .append(table)
                .append(" where ");

        // Add ID filter condition (using parameterized query)
        sqlBuilderMember.appendIn("fid", tepMembers.stream().
                        map(UpgradeDimensionViewMember::getSourceMemberId)
                .distinct().toArray());

        // Execute query and get result set
        DataSet rowsMember = queryDatasetBySql(sqlBuilderMember, "queryRootMem");

        // Fill the attributes of the members that share each queried source member
        if (rowsMember != null && !rowsMember.isEmpty()) {
            while (rowsMember.hasNext()) {
                Row row = rowsMember.next();

                Long id = row.getLong("fid");
                List<UpgradeDimensionViewMember> upgradeDimensionViewMembers = grpSourceMemberMap.get(id);

                if (CollectionUtils.isEmpty(upgradeDimensionViewMembers)) {
                    continue;
                }

                for (UpgradeDimensionViewMember upgradeDimensionViewMember : upgradeDimensionViewMembers) {
                    upgradeDimensionViewMember.setDescription(row.getString("fdescription"));
                    upgradeDimensionViewMember.setDisablerId(row.getLong("fdisablerid"));
                    upgradeDimensionViewMember.setDisableDate(row.getDate("fdisabledate"));
                    upgradeDimensionViewMember.setMasterId(row.getLong("fmasterid"));

                    // The flags are not exclusive; if more than one is set, the later block
                    // overwrites storage type, copy-from and datatype.
                    if (entTable) {
                        upgradeDimensionViewMember.setStorageType(row.getString(STORAGE_TYPE));
                        upgradeDimensionViewMember.setCopyFrom(row.getLong("fcopyfrom"));
                        upgradeDimensionViewMember.setCurrency(row.getLong("fcurrencyid"));
                        upgradeDimensionViewMember.setEffDate(row.getDate("feffdate"));
                        upgradeDimensionViewMember.setExpDate(row.getDate("fexpdate"));
                        upgradeDimensionViewMember.setSchemeId(row.getLong("fschemeid"));
                        upgradeDimensionViewMember.setExchangeRate(row.getString("fisexchangerate"));
                        upgradeDimensionViewMember.setOrgCode(row.getString("forgcode"));
                        upgradeDimensionViewMember.setOwner(row.getLong("fowner"));
                        upgradeDimensionViewMember.setExecutor(row.getLong("fexecutor"));
                        upgradeDimensionViewMember.setOffsetSource(row.getString("foffsetsource"));
                    }
                    if (definedTable) {
                        upgradeDimensionViewMember.setStorageType(row.getString(STORAGE_TYPE));
                        upgradeDimensionViewMember.setCopyFrom(row.getLong("fcopyfrom"));
                        upgradeDimensionViewMember.setDatatype(row.getString("fdatatype"));
                        upgradeDimensionViewMember.setValue(row.getLong("fvalue"));
                        upgradeDimensionViewMember.setDefinedSeq(row.getString("fisseq"));

                    }
                    if (ctTable) {
                        upgradeDimensionViewMember.setStorageType(row.getString(STORAGE_TYPE));
                        upgradeDimensionViewMember.setCopyFrom(row.getLong("fcopyfrom"));
                        upgradeDimensionViewMember.setChangeway(row.getString("fchangeway"));
                        upgradeDimensionViewMember.setFormula(row.getString("fformula"));
                        upgradeDimensionViewMember.setFormulaName(row.getString("fformulaname"));
                        upgradeDimensionViewMember.setDatatype(row.getString("fdatatype"));
                        upgradeDimensionViewMember.setPeriodDistribution(row.getString("fisperioddistribution"));
                    }

                }

            }
        }
    }


    /**
     * Upgrades every analysis view against its base view. Changes are first collected per analysis
     * view and then across all views, and then applied as batched statements: delete, root number,
     * leaf/show-children, root parent, level, and finally inserts. Deleted rows go first so that
     * re-inserted members with the same numbers do not collide with the rows they replace.
     */
    private static void upgradeAnalViewMember(Map<Long, Map<Long, Map<String, Object>>> dimViewMapByBaseView,
                                              Map<Long, List<Long>> baseAnalViewMap,
                                              Map<Long, Map<Long, UpgradeDimensionViewMember>> allViewMemIdDimViewMemberMapByViewId,
                                              Map<Long, Map<Long, UpgradeDimensionViewMember>> allMemIdDimViewMemberMapByViewId,
                                              Map<String, UpgradeDimensionViewMember> addMemberMapByNumber,
                                              Map<Long, Set<Long>> changeIsLeafMap)
    {
        //view member to del
        List<Long> allDelViewMemberList = new ArrayList<>(16);

        // view member to create
        List<UpgradeDimensionViewMember> allInsertDimViewMemList = new ArrayList<>(16);

        // view member to add root parent and update
        List<UpgradeDimensionViewMember> allUpdateAddRootParentDimViewMemList = new ArrayList<>(16);

        // view member to update is_leaf and show children
        List<UpgradeDimensionViewMember> allUpdateIsLeafAndShowChildrenDimViewMemList = new ArrayList<>(16);

        // view member to update root number
        List<UpgradeDimensionViewMember> allUpdateRootNumberDimViewMemList = new ArrayList<>(16);

        //view member to update level
        List<UpgradeDimensionViewMember> allUpdateAddChildrenLevelDimViewMemList = new ArrayList<>(16);

        for (Map.Entry<Long, List<Long>> viewEntry : baseAnalViewMap.entrySet()) {
            Long baseViewId = viewEntry.getKey();
            List<Long> anaViews = viewEntry.getValue();
            Map<Long, Map<String, Object>> viewMap = dimViewMapByBaseView.get(baseViewId);
            // The base view's own row is looked up inside the map that is keyed by its base view
            // id; a base view with no entry is skipped entirely.
            Map<String, Object> baseView = viewMap == null ? null : viewMap.get(baseViewId);

            if (baseView == null) {
                continue;
            }


            String source = (String) baseView.get("fsource");

            String baseViewNumber = (String) baseView.get("fnumber");

            //base view dim view member
            Map<Long, UpgradeDimensionViewMember> baseDimViewMemberMapByMemId =
                    allMemIdDimViewMemberMapByViewId.get(baseViewId);

            Map<Long, UpgradeDimensionViewMember> baseDimViewMemberMapByViewMemId =
                    allViewMemIdDimViewMemberMapByViewId.get(baseViewId);


            if (baseDimViewMemberMapByMemId == null || baseDimViewMemberMapByViewMemId == null) {
                continue;
            }

            UpgradeDimensionViewMember analRootMember;
            //add root member in base View change name
            if (!"1".equals(source)) {
                // Assumes the base view has at least one level-1 member; an empty list throws
                // IndexOutOfBoundsException. If there are several roots, only the first one found
                // is renamed.
                List<UpgradeDimensionViewMember> baseRoots = baseDimViewMemberMapByViewMemId.values().stream()
                        .filter(e -> e.getLevel() == 1).collect(Collectors.toList());

                UpgradeDimensionViewMember baseRootViewMember = baseRoots.get(0);
                UpgradeDimensionViewMember upgradeDimensionViewMember = new UpgradeDimensionViewMember();
                // The root is renamed to root number + "_" + view number, e.g. "Entity" in view
                // "V01" becomes "Entity_V01", which keeps the roots of different views from
                // sharing a number.
                String notLeafNumber = baseRootViewMember.getNumber() + "_" + baseViewNumber;
                upgradeDimensionViewMember.setNumber(notLeafNumber);

                UpgradeDimensionViewMember baseRootMember =
                        addNotLeafMember(baseDimViewMemberMapByMemId.
                                get(baseRootViewMember.getMemberId()), notLeafNumber);

                upgradeDimensionViewMember.setMemberId(baseRootMember.getMemberId());
                upgradeDimensionViewMember.setViewMemberId(baseRootViewMember.getViewMemberId());
                addMemberMapByNumber.put(notLeafNumber, baseRootMember);

                allUpdateRootNumberDimViewMemList.add(upgradeDimensionViewMember);

            }

            // analysis view upgrade
            for (Long anaView : anaViews) {
                // analysis view dim member
                Map<Long, UpgradeDimensionViewMember> analDimViewMemberMapByMemId =
                        allMemIdDimViewMemberMapByViewId.get(anaView);

                Map<Long, UpgradeDimensionViewMember> analDimViewMemberMapByViewMemId =
                        allViewMemIdDimViewMemberMapByViewId.get(anaView);
                // The analysis root rename and the subtree merge run only when both member maps
                // exist for this analysis view; otherwise the view is left untouched.
                if (viewMap != null && analDimViewMemberMapByMemId != null && analDimViewMemberMapByViewMemId != null) {

                    Map<String, Object> view = viewMap.get(anaView);

                    if (view == null) {
                        continue;
                    }

                    String viewNumber = (String) view.get("fnumber");

                    //view members to be deleted
                    Set<Long> delViewMemberSet = new HashSet<>(16);

                    // view member to create
                    List<UpgradeDimensionViewMember> insertDimViewMemList = new ArrayList<>(16);

                    // view members to update root parent view member
                    List<UpgradeDimensionViewMember> updateAddRootParentDimViewMemList = new ArrayList<>(16);

                    // view members to update is leaf
                    List<UpgradeDimensionViewMember> updateIsLeafAndShowChildrenDimViewMemList = new ArrayList<>(16);

                    // view member to update root number
                    List<UpgradeDimensionViewMember> updateRootNumberDimViewMemList = new ArrayList<>(16);

                    //view member to update level
                    List<UpgradeDimensionViewMember> updateAddChildrenLevelDimViewMemList = new ArrayList<>(16);

                    //has check
                    Set<Long> hasCheckMemSet = new HashSet<>(16);

                    //numbers of view members inserted into the analysis view
                    Set<String> insertAnalViewMemNumberSet = new HashSet<>(16);

                    List<UpgradeDimensionViewMember> analRoots = analDimViewMemberMapByViewMemId.values().stream()
                            .filter(e -> e.getLevel() == 1).collect(Collectors.toList());

                    UpgradeDimensionViewMember analRootViewMember = analRoots.get(0);
                    String notLeafNumber = analRootViewMember.getNumber()+"_"+viewNumber;
                    analRootViewMember.setNumber(notLeafNumber);
                    // The new non-leaf member is built from the base view's entry for the analysis
                    // root's member id, so the analysis root must also exist in the base view.
                    analRootMember =
                            addNotLeafMember(baseDimViewMemberMapByMemId.
                                    get(analRootViewMember.getMemberId()), notLeafNumber);

                    addMemberMapByNumber.put(notLeafNumber,analRootMember);
                    // The analysis root is pre-marked as checked so the walk over base members
                    // does not merge the root into itself.
                    hasCheckMemSet.add(analRootViewMember.getMemberId());

                    // Every base member is used as a starting point; hasCheckMemSet stops subtrees
                    // that were already reached from being processed twice.
                    for (Map.Entry<Long, UpgradeDimensionViewMember> entry : baseDimViewMemberMapByMemId.entrySet()) {

                        UpgradeDimensionViewMember baseViewMember = entry.getValue();
                        checkAnalViewMemberByBaseView(analDimViewMemberMapByMemId,
                                delViewMemberSet, insertDimViewMemList, updateAddRootParentDimViewMemList,
                                updateIsLeafAndShowChildrenDimViewMemList, hasCheckMemSet,
                                insertAnalViewMemNumberSet, analRootViewMember,
                                baseViewMember, changeIsLeafMap,updateAddChildrenLevelDimViewMemList);
                    }

                    // The member id is replaced only after the walk, because during the walk the
                    // old id is still needed to match the analysis root against base members.
                    analRootViewMember.setMemberId(analRootMember.getMemberId());
                    updateRootNumberDimViewMemList.add(analRootViewMember);

                    // add root parent dim view member
                    if (CollectionUtils.isNotEmpty(updateAddRootParentDimViewMemList)) {
                        // Members moved under the root are numbered after the largest existing
                        // level-2 sequence, e.g. with a maximum of 5 and two moved members they
                        // get 6 and 7. This keeps them after the existing siblings.
                        int maxSeq = 0;
                        List<UpgradeDimensionViewMember> level2ViewMembers =
                                analDimViewMemberMapByViewMemId.values().stream()
                                        .filter(e -> e.getLevel() == 2).collect(Collectors.toList());

                        for (UpgradeDimensionViewMember viewMember : level2ViewMembers) {
                            if (viewMember.getDseq() > maxSeq) {
                                maxSeq = viewMember.getDseq();
                            }
                        }
                        for (UpgradeDimensionViewMember viewMember : updateAddRootParentDimViewMemList) {
                            maxSeq++;
                            viewMember.setDseq(maxSeq);
                        }
                    }

                    allDelViewMemberList.addAll(delViewMemberSet);
                    allInsertDimViewMemList.addAll(insertDimViewMemList);
                    allUpdateIsLeafAndShowChildrenDimViewMemList.addAll(updateIsLeafAndShowChildrenDimViewMemList);
                    allUpdateRootNumberDimViewMemList.addAll(updateRootNumberDimViewMemList);
                    allUpdateAddRootParentDimViewMemList.addAll(updateAddRootParentDimViewMemList);
                    allUpdateAddChildrenLevelDimViewMemList.addAll(updateAddChildrenLevelDimViewMemList);

                }
            }
        }
        // Deletes run before the updates and the inserts, so an inserted member that reuses a
        // deleted member's number does not clash with it.
        if (CollectionUtils.isNotEmpty(allDelViewMemberList)) {
            SqlBuilder sqlBuilderDelViewMem = new SqlBuilder();
            sqlBuilderDelViewMem.append("delete from t_eb_viewmember where ");
            sqlBuilderDelViewMem.appendIn("fid", allDelViewMemberList.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilderDelViewMem);
        }

        List<Object[]> viewMemberRootNumberParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allUpdateRootNumberDimViewMemList) {
            viewMemberRootNumberParams.add(new Object[]{
                    dimensionViewMember.getNumber(),
                    dimensionViewMember.getMemberId(),
                    dimensionViewMember.getViewMemberId()});
        }

        viewMemberRootNumberUpdateRows("t_eb_viewmember", viewMemberRootNumberParams);

        List<Object[]> viewMemberIsLeafAndShowChildrenUpdateParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allUpdateIsLeafAndShowChildrenDimViewMemList) {

            viewMemberIsLeafAndShowChildrenUpdateParams.add(new Object[]{
                    dimensionViewMember.isLeaf(),
                    dimensionViewMember.isShowChildren(),
                    dimensionViewMember.isShowSelf(),
                    dimensionViewMember.getMergernode(),
                    dimensionViewMember.getViewMemberId()});
        }

        viewMemberIsLeafAndShowChildrenUpdateRows("t_eb_viewmember", viewMemberIsLeafAndShowChildrenUpdateParams);

        List<Object[]> viewMemberAddRootParentUpdateParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allUpdateAddRootParentDimViewMemList) {
            viewMemberAddRootParentUpdateParams.add(new Object[]{
                    dimensionViewMember.getParentId(),
                    dimensionViewMember.getLevel(),
                    dimensionViewMember.getDseq(),
                    dimensionViewMember.getViewMemberId()});
        }

        viewMemberAddRootParentUpdateRows("t_eb_viewmember", viewMemberAddRootParentUpdateParams);

        List<Object[]> viewMemberAddChildrenLevelUpdateParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allUpdateAddChildrenLevelDimViewMemList) {
            viewMemberAddChildrenLevelUpdateParams.add(new Object[]{
                    dimensionViewMember.getLevel(),
                    dimensionViewMember.getViewMemberId()});
        }

        // Levels are written only for members that handlers queued for re-levelling; the
        // root-parent updates above already carry their own level.
        viewMemberAAddChildrenLevelUpdateRows("t_eb_viewmember", viewMemberAddChildrenLevelUpdateParams);

        List<Object[]> viewMemberInsertParams = new ArrayList<>(16);

        for (UpgradeDimensionViewMember dimensionViewMember : allInsertDimViewMemList) {

            viewMemberInsertParams.add(new Object[]{
                    dimensionViewMember.getViewMemberId(),
                    dimensionViewMember.getLocaleName(),
                    dimensionViewMember.getNumber(),
                    dimensionViewMember.getLocaleSimpleName(),
                    dimensionViewMember.getShowNumber(),
                    dimensionViewMember.getModel(),
                    dimensionViewMember.getDimension(),
                    dimensionViewMember.getMemberId(),
                    dimensionViewMember.getView(),
                    dimensionViewMember.getAggOprtSign(),
                    dimensionViewMember.getLevel(),
                    dimensionViewMember.getDseq(),
                    dimensionViewMember.getLongNumber(),
                    dimensionViewMember.isLeaf(),
                    dimensionViewMember.getViewMembersource(),
                    dimensionViewMember.getParentId(),
                    dimensionViewMember.isEnable(),
                    dimensionViewMember.getDisable(),
                    dimensionViewMember.getModifyDate(),
                    dimensionViewMember.getModifier(),
                    dimensionViewMember.getStatus(),
                    dimensionViewMember.isShowChildren(),
                    dimensionViewMember.isShowSelf(),
                    getRefView(dimensionViewMember),
                    dimensionViewMember.getInnerOrg(),
                    dimensionViewMember.getOuterOrg(),
                    dimensionViewMember.getSyncStatus(),
                    dimensionViewMember.getSyncDate() == null ? null : dimensionViewMember.getSyncDate(),
                    dimensionViewMember.getMergernode(),
                    dimensionViewMember.getOffsetEntry()});
        }
        // add view member to create
        insertRows("fid,fname,fnumber," +
                        "fsimplename,fshownumber,fmodelid,fdimensionid,fmemberid," +
                        "fviewid,faggoprt,flevel,fdseq,flongnumber," +
                        "fisleaf,fmembersource,fparentid,fenable,fdisable," +
                        "fmodifydate,fmodifier,fstatus,fshowchildren," +
                        "fshowself,frefview,fisinnerorg,fisouterorg," +
                        "fsyncstatus,fsyncdate,fmergernode,fisoffsetentry",
                "t_eb_viewmember", viewMemberInsertParams);
    }

    /**
     * Recursively compares one base-view member subtree against the analysis view, queuing
     * deletes, inserts and updates into the passed collections; nothing is written to the database
     * here. Each member id is visited at most once per analysis view through hasCheckSet, so a
     * member reachable along several paths is handled only by the first visit.
     */
    private static void checkAnalViewMemberByBaseView(Map<Long, UpgradeDimensionViewMember> analDimViewMemberMapByMemId,
                                                      Set<Long> delViewMemberSet,
                                                      List<UpgradeDimensionViewMember> insertDimViewMemList,
                                                      List<UpgradeDimensionViewMember> updateAddRootParentDimViewMemList,
                                                      List<UpgradeDimensionViewMember> updateIsLeafAndShowChildrenDimViewMemList,
                                                      Set<Long> hasCheckSet,
                                                      Set<String> insertAnalViewMemNumberSet,
                                                      UpgradeDimensionViewMember analRootViewMember,
                                                      UpgradeDimensionViewMember baseViewMember,
                                                      Map<Long, Set<Long>> changeIsLeafMap, List<UpgradeDimensionViewMember> updateAddChildrenLevelDimViewMemList) {

        Long memberId = baseViewMember.getMemberId();

        if (hasCheckSet.contains(memberId)) {
            return;
        }
        hasCheckSet.add(memberId);

        UpgradeDimensionViewMember analViewMember = analDimViewMemberMapByMemId.get(memberId);

        if (analViewMember == null) {
            return;
        }

        // A member whose number was already inserted into this analysis view under an earlier base
        // parent is not merged again; only its existing children are reattached or dropped, with
        // the last flag set to true.
        if (insertAnalViewMemNumberSet.contains(analViewMember.getNumber())) {
            handleAnalAllChildrenViewMember(delViewMemberSet, updateAddRootParentDimViewMemList,
                    hasCheckSet, baseViewMember, analRootViewMember, changeIsLeafMap, analViewMember, true, updateAddChildrenLevelDimViewMemList);
            return;
        }

        // Only non-leaf base members add children; a base leaf still recurses below, but its loop
        // finds no children to walk.
        if (!baseViewMember.isLeaf()) {
            // base view member and analysis view member both have children: handle the analysis view member's children
            if (!analViewMember.isLeaf()) {
                handleAnalAllChildrenViewMember(delViewMemberSet, updateAddRootParentDimViewMemList,
                        hasCheckSet, baseViewMember, analRootViewMember, changeIsLeafMap, analViewMember, false, updateAddChildrenLevelDimViewMemList);
            }

            // find the child member of base dim member which don't in dest member
            addAllBaseChildrenViewMemberToAnalView(insertDimViewMemList, updateIsLeafAndShowChildrenDimViewMemList, insertAnalViewMemNumberSet,
                    baseViewMember, analViewMember, analViewMember.isLeaf(), delViewMemberSet);
        }

        // The base view's child order drives the traversal, so members present only in the
        // analysis view are never visited by this recursion.
        if (CollectionUtils.isNotEmpty(baseViewMember.getChildren())) {
            for (UpgradeDimensionViewMember child : baseViewMember.getChildren()) {

                checkAnalViewMemberByBaseView(analDimViewMemberMapByMemId, delViewMemberSet,
                        insertDimViewMemList, updateAddRootParentDimViewMemList,
                        updateIsLeafAndShowChildrenDimViewMemList, hasCheckSet,
                        insertAnalViewMemNumberSet, analRootViewMember, child,
                        changeIsLeafMap,updateAddChildrenLevelDimViewMemList);
            }
        }
    }

    /**
     * Marks the analysis member as a parent and queues every base child subtree for insertion
     * beneath it, one level deeper than the analysis member.
     */
    private static void addAllBaseChildrenViewMemberToAnalView(List<UpgradeDimensionViewMember> insertDimViewMemList,
                                                               List<UpgradeDimensionViewMember> updateIsLeafAndShowChildrenDimViewMemList,
                                                               Set<String> insertAnalViewMemNumberSet,
                                                               UpgradeDimensionViewMember baseViewMember,
                                                               UpgradeDimensionViewMember analViewMember,
                                                               boolean analLeaf,
                                                               Set<Long> delViewMemberSet)
    {

        // change is_leaf and show_children of analysis view member
        UpgradeDimensionViewMember updateIsLeafViewMember = new UpgradeDimensionViewMember();
        updateIsLeafViewMember.setViewMemberId(analViewMember.getViewMemberId());
        updateIsLeafViewMember.setIsLeaf(false);
        // An analysis member that was a leaf gets children now but stays collapsed; one that
        // already had children keeps showing them.
        updateIsLeafViewMember.setShowChildren(!analLeaf);
        updateIsLeafViewMember.setShowSelf(true);
        updateIsLeafViewMember.setMergernode(baseViewMember.getMergernode());
        updateIsLeafAndShowChildrenDimViewMemList.add(updateIsLeafViewMember);

        // delete view member compare all children number
        if (CollectionUtils.isNotEmpty(baseViewMember.getAllChildrenMembers())
                && CollectionUtils.isNotEmpty(analViewMember.getAllChildrenMembers())) {
            // Matching is by number, not id: any analysis descendant whose number also appears
            // among the base descendants is deleted, because the base copy is inserted in its
            // place.
            Set<String> baseAllChildren = baseViewMember.getAllChildrenMembers().stream()
                    .map(DimensionViewMember::getNumber).collect(Collectors.toSet());
            Set<Long> delAnalChildren = analViewMember.getAllChildrenMembers().stream()
                    .filter(e -> baseAllChildren.contains(e.getNumber()))
                    .map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());

            if (CollectionUtils.isNotEmpty(delAnalChildren)) {
                delViewMemberSet.addAll(delAnalChildren);
            }

        }

        //add all children of base view member
        for (UpgradeDimensionViewMember child : baseViewMember.getChildren()) {
            // The inserted children are attached to the analysis member's view and hierarchy, not
            // the base view's, with level = analysis level + 1, e.g. level 3 when the analysis
            // member sits at level 2.
            addAllBaseViewChildrenViewMemberToAnalView(child, analViewMember.getView(), analViewMember
                    , insertDimViewMemList, analViewMember.getLevel() + 1, insertAnalViewMemNumberSet, analLeaf);
        }
    }


}
