/*
 * Gathers, for a fixed-layout report template, the member numbers each dimension can take,
 * including floating-row members returned by the OLAP service. getMemberByTemplateScope is the
 * entry point and calls the private getFloatData. For each float-on-row area, that method builds
 * per-partition row dimensions, column-member sections (getFloatColSection) and the remaining
 * column dimensions (getFloatColDims); other areas add their row and column members directly. The
 * second getFloatData overload turns the collected data into one FloatQueryRequest per float
 * partition and stores the OLAP answer in the instance field flowRowsList. addFloatRelationList
 * reads that field, so it only sees rows once getMemberByTemplateScope has run on the same
 * instance. When the current organization numbers are set beforehand, entity members in floating
 * rows are narrowed to that organization and its descendants.
 */
package kd.epm.eb.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Instances carry state between calls: flowRowsList is overwritten by every
 * getMemberByTemplateScope call on a FixTemplateModel, and the organization fields change how
 * entity members are filtered.
 */
public class FixReportUtils {


    /**
     * 当前组织number
     */
    private String currentOrgNumber = null;
    /**
     * 当前组织的长编码
     */
    private String currentOrgLongNumber = null;


    /**
     * Rows returned by the last OLAP float-member query, one FloatRows per float partition
     * request. It is null before the first query and becomes null again when no area produced
     * request data, since the second getFloatData returns null in that case; addFloatRelationList
     * then does nothing.
     */
    private List<FloatRows> flowRowsList = null;

    private static Log log = LogFactory.getLog(FixReportUtils.class);

    /**
     * 获取模板配置的范围成员
     * pageMembers 拆分出的页面参数值
     */
    public Map<String, Set<String>> getMemberByTemplateScope(Long reportId, @NotNull ITemplateModel templateModel, MemberPropCache memberPropCache,
                                                             @NotNull Map<String, Collection<String>> pageMembers, Map<String, Map<String, String>> varValues,
                                                             Boolean includeNotLeaf) {
        // Timing entries are written in the finally block, so the log appears even when collecting
        // the members throws.
        LogStats stats = new LogStats("budget-examine_log:");
        stats.addInfo("begin-float-data.");
        Map<String, Set<String>> floatMembers = null;
        try {
            // Only fixed templates are handled; for any other model an immutable empty map is
            // returned and flowRowsList keeps its previous value.
            if (templateModel instanceof FixTemplateModel) {
                // 取每个浮动数据区中的浮动成员
                floatMembers = getFloatData(reportId, (FixTemplateModel) templateModel, memberPropCache, pageMembers, varValues, includeNotLeaf);
                // Logs the complete merged dimension-to-members map as JSON, which can be large
                // for wide templates.
                log.info("getMemberByTemplateScope=" + JSON.toJSONString(floatMembers));
            } else {
                floatMembers = Collections.emptyMap();
            }
        } finally {

            stats.addInfo("end-float-data.");
            log.info(stats.toString());
        }
        return floatMembers;
    }

    /**
     * 获取每个浮动数据区中的浮动成员，包括：
     * 1）作为浮动区域一部分的维度
     * 2）页签中隐藏的页面参数维度
     * 3）扩展的横列维
     * 4）固定的行维
     */
    private Map<String, Set<String>> getFloatData(Long reportId, @NotNull FixTemplateModel templateModel, MemberPropCache memberPropCache,
                                                  @NotNull Map<String, Collection<String>> pageMembers, Map<String, Map<String, String>> varValues, Boolean includeNotLeaf) {

        // These maps are keyed by the area's start cell and keep insertion order, so results
        // follow the template's area order.
        Map<String, IMultiAreaSetting> areaIndexMap = Maps.newLinkedHashMap();
        Map<String, List<Dimension[]>> areaFloatRowDims = Maps.newLinkedHashMap();
        Map<String, List<Dimension>> areaFloatColDims = Maps.newLinkedHashMap();
        Map<String, List<Member[]>> areaFloatColSections = Maps.newLinkedHashMap();

        // The key is the text before ":" in the area range (for "B3:F20" it is "B3"). Later
        // lookups use getAreaRangeStart, so the two must agree; when two areas share a start cell,
        // the later one replaces the earlier.
        templateModel.getAreaRanges().forEach(e -> {IMultiAreaSetting setting = areaIndexMap.put(e.getAreaRange().split(":")[0], e);});

        // Holds fixed row members of float areas and every row and column member of non-float
        // areas. These are merged into the result after the floating members.
        Map<String, Set<String>> noFixMemberMap = Maps.newLinkedHashMap();

        Long modelId = templateModel.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long datasetId=templateModel.getTemplateBaseInfo().getDatasetID();

        // Called once before any area is walked, so every area loop below works on a template that
        // has already passed this check.
        AbstractReportPlugin.checkDimensionisAll(templateModel);

        // 取出所有非固定行维作为浮动列维，还有列维上的值
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            // 0 means the area floats on rows. Any other value takes the else branch, where the
            // template's scoped row and column members are used as they stand.
            if (multiAreaSetting.getFloatOnWhere() == 0) {
                // 取得区域内所有列维值的集合，作为动态列，单元格展开
                List<Member[]> floatColMembers = getFloatColSection(templateModel.getModelId(), areaIndexMap.get(areaIndex), varValues, includeNotLeaf, modelCacheHelper, templateModel);
                // 没有需要成员过滤的动态列，就不用分区过滤了
                if (floatColMembers == null || floatColMembers.isEmpty()) {
                    continue;
                }
                // One Dimension[] per float partition, in getFloatInfos order. The query builder
                // pairs element n with the request whose seq is n.
                List<Dimension[]> floatDimensions = new LinkedList<>();

                multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition rowColPartition = floatInfo.getPartition();
                    List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
                    Dimension[] oneFloatRowDims = new Dimension[rowColPartition.getRowColDimensionEntries().size()];
                    for (int i = 0; i < rowColDimensionEntries.size(); i++) {
                        Dimension dimension = new Dimension();
                        dimension.setNumber(rowColDimensionEntries.get(i).getDimension().getNumber());
                        // This view id is only used for the leaf check in the non-property branch.
                        Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimension.getNumber(), multiAreaSetting.getAreaRangeStart());

                        for (IDimensionMember dimensionMember : rowColDimensionEntries.get(i).getMembers()) {
                            // 如果是属性值
                            if (RangeF7PropertyCataEnum.Property.getIndex().equals(dimensionMember.getType())) {
                                Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimension.getNumber(), dimensionMember.getLongNumber());
                                if (CollectionUtils.isNotEmpty(refMembers)) {
                                    for (String refMember : refMembers) {
                                        // For the account dimension, referenced accounts that
                                        // belong to another dataset than the template's are
                                        // skipped.
                                        if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
                                            //科目维度需要判断是否当前数据集，跳过其他
                                            kd.epm.eb.common.cache.impl.Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, refMember);
                                            if (datasetId.longValue() != accountMember.getDatasetId().longValue()) {
                                                continue;
                                            }
                                        }
                                        Member refMemberObj = new Member(dimension);
                                        refMemberObj.setNumber(refMember);
                                        refMemberObj.setRange(RangeEnum.ONLY.getIndex());
                                        dimension.add(refMemberObj);
                                    }
                                }
                            } else {
                                // A plain member keeps the template's scope as its range. The
                                // query builder later expands it through
                                // modelCacheHelper.getMember with that range.
                                Member member = new Member(dimension);
                                member.setNumber(dimensionMember.getNumber());
                                // 此处需替换动态变量
                                String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), dimension.getNumber(), varValues);
                                member.setNumber(realDimByVar);
                                member.setRange(dimensionMember.getScope());
                                // 包含非最底层
                                if (includeNotLeaf) {
                                    dimension.add(member);
                                } else {
                                    kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, realDimByVar);
                                    if (cacheMember != null && cacheMember.isLeaf()) {
                                        dimension.add(member);
                                    }
                                }
                            }
                        }
                        // A dimension can end up with no members here; the query builder leaves
                        // such dimensions out of the float dimensions.
                        oneFloatRowDims[i] = dimension;
                    }
                    floatDimensions.add(oneFloatRowDims);
                });

                areaFloatRowDims.put(areaIndex, floatDimensions);
                // Column dimensions are worked out from the first partition's row dimensions only
                // (see getFloatColDims).
                areaFloatColDims.put(areaIndex, getFloatColDims(areaIndex,
                        floatDimensions, templateModel, areaIndexMap.get(areaIndex), pageMembers, memberPropCache, varValues, includeNotLeaf, modelCacheHelper));
                areaFloatColSections.put(areaIndex, floatColMembers);

                // Only cells tagged with both "dimnumber" and "number" user objects count. Of
                // those, only cells whose dimension is a row dimension of the area are recorded as
                // fixed row members; column cells were already handled by getFloatColSection.
                multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                    Object dimObj = cell.getUserObject("dimnumber");
                    Object memberObj = cell.getUserObject("number");
                    if (dimObj == null || memberObj == null) {
                        return;
                    }
                    String dimNumber = String.valueOf(dimObj);
                    Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, multiAreaSetting.getAreaRangeStart());
                    String memberNumber = String.valueOf(memberObj);
                    // 固定的行维值
                    if (multiAreaSetting.getRowdims().contains(dimNumber)) {
                        Set<String> fixMembers = noFixMemberMap.computeIfAbsent(dimNumber, f -> Sets.newLinkedHashSet());
                        // Variables in the cell's member number are resolved before the leaf
                        // check, so the check and the stored value use the real member.
                        memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValues);
                        if (includeNotLeaf) {
                            fixMembers.add(memberNumber);
                        } else {
                            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
                            if (cacheMember != null && cacheMember.isLeaf()) {
                                fixMembers.add(memberNumber);
                            }
                        }
                    }
                });
            } else {
                // Non-float areas: every scoped row and column member is resolved through the
                // report variables and, unless includeNotLeaf is set, filtered to leaves.
                Map<String, Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
                if (allDimMembers != null) {
                    for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                        Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), entry.getKey(), areaIndex);
                        // The entry is created before filtering, so a dimension whose members are
                        // all non-leaf still appears in the result with an empty set.
                        Set<String> noFixMember = noFixMemberMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                        for (Member member : entry.getValue()) {
                            String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                            if (includeNotLeaf) {
                                noFixMember.add(realDimByVar);
                            } else {
                                kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(entry.getKey(), viewId, realDimByVar);
                                if (cacheMember != null && cacheMember.isLeaf()) {
                                    noFixMember.add(realDimByVar);
                                }
                            }
                        }
                    }
                }
            }
        }

        Map<String, Set<String>> floatMember = Maps.newLinkedHashMap();
        // 获取浮动成员
        flowRowsList =
                getFloatData(reportId, templateModel, areaFloatRowDims, areaFloatColDims, areaFloatColSections, varValues);
        // 汇总浮动成员
        if (flowRowsList != null && !flowRowsList.isEmpty()) {
            for (FloatRows floatRows : flowRowsList) {
                List<String> floatDims = floatRows.getFloatDims();
                // Float dimension i lines up with column item i of every row. For example, with
                // float dims [Entity, Account] and a row ["E01", "A100"], E01 goes to Entity and
                // A100 to Account.
                for (int i = 0; i < floatDims.size(); i++) {
                    String dimNumber = floatDims.get(i);
                    Set<String> members = floatMember.computeIfAbsent(dimNumber, f -> Sets.newLinkedHashSet());
                    for (FloatRows.FloatRow floatRow : floatRows.getFloatRows()) {
                        members.add(floatRow.getColItems().get(i));
                    }
                }
            }
        }
        // 添加浮动列维成员
        for (List<Dimension> dimensions : areaFloatColDims.values()) {
            for (Dimension dimension : dimensions) {
                Set<String> members = floatMember.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                for (Member member : dimension.getMembers()) {
                    members.add(member.getNumber());
                }
            }

        }
        // 如果有固定维值，也需要添加进来
        if (!noFixMemberMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : noFixMemberMap.entrySet()) {
                Set<String> members = floatMember.get(entry.getKey());
                if (members != null) {
                    members.addAll(entry.getValue());
                } else {
                    floatMember.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return floatMember;
    }

    /**
     * 获得一组浮动区域的成员值集合
     */
    private List<FloatRows> getFloatData(Long reportId, @NotNull ITemplateModel templateModel,
                                         Map<String, List<Dimension[]>> areaFloatRowDims, Map<String, List<Dimension>> areaFloatColDims,
                                         Map<String, List<Member[]>> areaFloatColSection, Map<String, Map<String, String>> varValues) {
        // Nothing to query: returns null, which leaves flowRowsList null.
        if (areaFloatRowDims.isEmpty() || areaFloatColSection == null || areaFloatColSection.isEmpty()) {
            return null;
        }

        Long modelId = templateModel.getModelId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<FloatQueryRequest> requests = new LinkedList<>();
        // 生成查询
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            // 浮行
            if (multiAreaSetting.getFloatOnWhere() == 0) {
                // partitionSeq is increased for every partition, including ones skipped later by
                // continue, so seq stays equal to the partition's index in floatRowDims.
                int partitionSeq = 0;
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                List<Dimension[]> floatRowDims = areaFloatRowDims.get(areaIndex);
                List<Dimension> floatColDims = areaFloatColDims.get(areaIndex);
                // 浮动分区
                for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                    FloatQueryRequest request = new FloatQueryRequest();
                    request.setModelId(modelId);
                    request.setDatasetId(datasetId);
                    request.setNumber(areaIndex);
                    request.setSeq(partitionSeq++);
                    request.setRangeType(floatInfo.getRangeType());
                    request.setFilterTopItems(floatInfo.isFilterTopItems());
                    List<String> floatDims = new LinkedList<>();
                    FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
                    fixedDim.setDimNumbers(new LinkedList<>());
                    fixedDim.setMemberNumbers(new LinkedList<>());

                    // Hidden page dimensions of this area, each mapped to its single member.
                    // Missing members are reported through MemberServiceHelper.memberNotExist.
                    Map<String, PageViewDimMember> apv = getAreaPageViewDims(multiAreaSetting, modelCacheHelper, templateModel.getDimemsionViews(),
                            templateModel.getTemplateBaseInfo().getNumber());
                    List<String> apvMems = new LinkedList<>();
                    if (apv != null && apv.size() > 0) {
                        for (Map.Entry<String, PageViewDimMember> entry : apv.entrySet()) {
                            if (entry.getKey() == null || entry.getValue() == null) {
                                continue;
                            }
                            fixedDim.getDimNumbers().add(entry.getKey());
                            apvMems.add(entry.getValue().getNumber());
                        }
                    }
                    // 列维及其成员组合作为固定维
                    List<String> colDims = multiAreaSetting.getColdims();
                    fixedDim.getDimNumbers().addAll(colDims);
                    List<List<CellDimMember>> colPartitionDimMems = getColpartitionDimMems(areaFloatColSection.get(areaIndex));
                    for (List<CellDimMember> cellDimMembers : colPartitionDimMems) {
                        // An incomplete column section stops the whole query with a business error
                        // that names the area.
                        if (cellDimMembers == null || cellDimMembers.contains(null)) {
                            throw new KDBizException(ResManager.loadResFormat("报表模板在浮动数据区域%1中列维成员设置不完整，请检查模板设置并重新发布。", "OlapQuerySync_8",
                                    "epm-eb-spread", new Object[] {areaIndex}));
                        }
                        // Property members are left out of the fixed member list.
                        List<String> mems = cellDimMembers.stream().filter(e -> !e.isProperty())
                                .map(CellDimMember::getDimMemberNumber).collect(Collectors.toList());
                        if (apvMems.size() > 0) {
                            List<String> fixMems = new LinkedList<>(apvMems);
                            fixMems.addAll(mems);
                            fixedDim.getMemberNumbers().add(fixMems);
                        } else {
                            fixedDim.getMemberNumbers().add(mems);
                        }
                    }
                    // With no column sections, no request is built for this partition.
                    if (fixedDim.getMemberNumbers().isEmpty()) {
                        continue;
                    }

                    request.setFixedDim(fixedDim);
                    Map<String, Long> dimViews = new HashMap<>(16);
                    // 浮行维度组合
                    Map<String, Set<String>> memberInfo = new HashMap<>(16);
                    if (floatColDims != null) {
                        floatColDims.forEach(e -> memberInfo.put(e.getNumber(), e.getMembers().stream().map(Member::getNumber).collect(Collectors.toSet())));
                    }
                    if (!apv.isEmpty()) {
                        apv.forEach((k,v)->{
                            // put replaces any set from the column dimensions with the single page
                            // member, so a hidden page value takes precedence.
                            Set<String> previous = memberInfo.put(k, Sets.newHashSet(v.getNumber()));
                        });
                    }
                    // 列展开的动态的行列维度组合
                    for (int i = 0; i < colDims.size(); i++) {
                        String dimNumber = colDims.get(i);
                        for (int j = 0; j < colPartitionDimMems.size(); j++) {
                            Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                            List<CellDimMember> cellDimMembers = colPartitionDimMems.get(j);
                            // A section shorter than colDims supplies nothing for the missing
                            // positions.
                            CellDimMember cellDimMember = cellDimMembers.size() > i ? cellDimMembers.get(i) : null;
                            if (cellDimMember != null) {
                                memNumbers.add(cellDimMember.getDimMemberNumber());
                            }
                        }
                    }

                    // Selects this partition's row dimensions by seq; when the list is shorter,
                    // the request has no float dimensions.
                    if (floatRowDims != null && floatRowDims.size() > request.getSeq()) {
                        Dimension[] dimensionArray = floatRowDims.get(request.getSeq());
                        if (dimensionArray != null) {
                            for (Dimension dimension : dimensionArray) {
                                String dimNumber = dimension.getNumber();
                                Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, areaIndex);
                                // The view is recorded even for a dimension without members,
                                // before the skip below.
                                dimViews.put(dimNumber, viewId);
                                // Only dimensions that have a number and at least one member
                                // become float dimensions of the request.
                                if (dimNumber == null || dimension.getMembers() == null || dimension.getMembers().size() <= 0) {
                                    continue;
                                }
                                floatDims.add(dimNumber);
                                Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                                for (Member member : dimension.getMembers()) {
                                    // Expands the member by its range (for example, to its
                                    // descendants) using the cache.
                                    List<kd.epm.eb.common.cache.impl.Member> cacheMems = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), member.getRange());
                                    if (cacheMems != null) {
                                        // 只取叶子成员
                                        if (floatInfo.getRangeType() == 0) {
                                            cacheMems = cacheMems.stream().filter(e -> e.isLeaf())
                                                    .collect(Collectors.toList());
                                        }
                                        List<String> collect = null;
                                        //只取本级和下级
                                        if (this.getCurrentOrgLongNumber() != null && SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                                            collect = cacheMems.stream().filter(e ->
                                                    e.getNumber() != null && e.getNumber().equals(getCurrentOrgNumber()) ||
                                                            e.getLongNumber() != null && e.getLongNumber().startsWith(this.getCurrentOrgLongNumber() + "!")
                                            ).map(BaseCache::getNumber).collect(Collectors.toList());
                                        } else {
                                            collect = cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                                        }
                                        memNumbers.addAll(collect);
                                    }
                                }
                            }
                        }
                    }
                    request.setFloatDims(floatDims);
                    request.setMemberInfo(memberInfo);

                    // Every dimension in memberInfo gets a view id, including column and page
                    // dimensions that were not registered above.
                    memberInfo.keySet().forEach(d -> dimViews.put(d, DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), d, areaIndex)));
                    request.setViewMap(dimViews);

                    // 范围类型为1且需过滤top项，用户无模型根权限时过滤top项
                    if (request.getRangeType() == 1 && request.isFilterTopItems() &&
                            !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), request.getModelId())) {
                        OlapQuerySync.filterTopItems(modelCacheHelper, floatDims, memberInfo, dimViews);
                    }

                    log.info("request:{}", request.toString());
                    requests.add(request);

                }
            }
        }
        //过滤掉不需要计算的请求
        Iterator<FloatQueryRequest> iterator = requests.iterator();
        while (iterator.hasNext()) {
            FloatQueryRequest request = iterator.next();
            Map<String, Set<String>> memberInfo = request.getMemberInfo();
            // Empty member numbers are removed first. A request where any dimension is left with
            // no member is dropped rather than sent to OLAP.
            memberInfo.forEach((k, v) -> v.removeIf(StringUtils::isEmpty));
            boolean hasEmptyMembers = memberInfo.values().stream()
                    .anyMatch(v -> CollectionUtils.isEmpty(v));
            if (hasEmptyMembers) {
                iterator.remove(); // 移除不需要计算的请求
            }
        }
        try {
            // Queries float members for all requests with the template id and its float-calculate
            // setting. Any failure is logged and rethrown as a KDBizException that carries the
            // cause's message.
            return OlapReportService.getInstance().getFloatMember(templateModel.getTemplateBaseInfo().getId(), requests, templateModel.getTemplateBaseInfo().getFloatcalculate());
        } catch (Exception ex) {
            log.error("budget-olap-log : ", ex);
            throw new KDBizException(ResManager.loadResFormat(
                    "olap查询浮动成员失败，%1", "OlapQuerySync_5",
                    "epm-eb-spread", new Object[]{ThrowableHelper.getMessage(ex)}));
        }
    }

    /**
     * Converts column sections into CellDimMember lists, keeping the property flag. Null arrays
     * and null members are skipped, so a list can be shorter than its array; a null input gives an
     * empty list.
     */
    private List<List<CellDimMember>> getColpartitionDimMems(List<Member[]> members) {
        List<List<CellDimMember>> cellDimMems = new LinkedList<>();
        if (members == null) {
            return cellDimMems;
        }
        for (Member[] memArray : members) {
            if (memArray == null) {
                continue;
            }
            List<CellDimMember> cellDimMembers = new ArrayList<>(memArray.length);
            for (int i = 0; i < memArray.length; i++) {
                Member member;
                if ((member = memArray[i]) == null) {
                    continue;
                }
                CellDimMember cellDimMember = new CellDimMember(member.getNumber());
                if (member.isProperty()) {
                    cellDimMember.setProperty(true);
                }
                cellDimMembers.add(cellDimMember);
            }
            cellDimMems.add(cellDimMembers);
        }
        return cellDimMems;
    }

    /**
     * 获取页签设置中隐藏页面维（页面参数）
     */
    private Map<String, PageViewDimMember> getAreaPageViewDims(IMultiAreaSetting multiAreaSetting, IModelCacheHelper modelCacheHelper, Map<String, Long> dimViews, String templateNum) {
        Map<String, PageViewDimMember> areaPageViewDims = new HashMap<>(16);
        if (multiAreaSetting != null) {
            // 拿页签上页面维参数
            List<IViewPointDimensionEntry> hidedims = multiAreaSetting.getAreaViewpointmembentry();
            String areaIndex = multiAreaSetting.getAreaRangeStart();
            for (IViewPointDimensionEntry hidedim : hidedims) {
                String dimNumber = hidedim.getDimension().getNumber();
                String memNumber = hidedim.getMember().getNumber();
                Long viewId = DimensionViewServiceHelper.getViewId(dimViews, dimNumber, areaIndex);
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                if (member != null) {
                    PageViewDimMember pageViewDimMember = new PageViewDimMember(memNumber, member.isLeaf());
                    areaPageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
                } else {
                    MemberServiceHelper.memberNotExist(dimNumber, memNumber, viewId, templateNum);
                }
            }
        }
        return areaPageViewDims;
    }

    /**
     * 取所有列维，除了行维使用的维度
     */
    private List<Dimension> getFloatColDims(String areaIndex, List<Dimension[]> floatRowDims, FixTemplateModel templateModel,
                                            IMultiAreaSetting multiAreaSetting,
                                            @NotNull Map<String, Collection<String>> pageMembers, MemberPropCache memberPropCache, Map<String,
            Map<String, String>> varValues, Boolean includeNotLeaf, IModelCacheHelper modelCacheHelper) {
        // Builds one Dimension for each dimension used in the area, on the page or in the
        // viewpoint, except the first partition's float row dimensions. An empty list is returned
        // when there are no float row dimensions.
        List<Dimension> result = new LinkedList<>();
        // 先拿出所有出现的值
        Map<String, Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
        // 添加页面维参数值
        if (pageMembers != null) {
            for (Map.Entry<String, Collection<String>> entry : pageMembers.entrySet()) {
                Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), entry.getKey(), areaIndex);
                Collection<Member> members = allDimMembers.computeIfAbsent(entry.getKey(), f -> new ArrayList<>());
                for (String memberNum : entry.getValue()) {
                    String realMemberNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), memberNum, entry.getKey(), varValues);
                    // Each page value is resolved through the report variables; unless
                    // includeNotLeaf is set, it is kept only when it is a leaf in the cache.
                    if (includeNotLeaf) {
                        members.add(new Member(null, realMemberNumber, realMemberNumber));
                    } else {
                        kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(entry.getKey(), viewId, realMemberNumber);
                        if (member != null && member.isLeaf()) {
                            members.add(new Member(null, realMemberNumber, realMemberNumber));
                        }
                    }
                }
            }
        }
        // 添加视点维成员
        List<IViewPointDimensionEntry> viewDims = templateModel.getViewpointmembentry();
        if (viewDims != null && !viewDims.isEmpty()) {
            for (IViewPointDimensionEntry entry : viewDims) {
                Collection<Member> members = allDimMembers.computeIfAbsent(entry.getDimension().getNumber(), f -> new ArrayList<>());
                IDimensionMember viewpointMember = entry.getMember();
                // Viewpoint members keep the template member's id and name, but their number is
                // the variable-resolved one.
                Member member = new Member(viewpointMember.getId());
                String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), viewpointMember.getNumber(), entry.getDimension().getNumber(), varValues);
                member.setNumber(realDimByVar);
                member.setName(viewpointMember.getName());
                // 包含非最底层
                if (includeNotLeaf) {
                    members.add(member);
                } else {
                    Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), entry.getDimension().getNumber(), areaIndex);
                    kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(entry.getDimension().getNumber(), viewId, realDimByVar);
                    if (cacheMember != null && cacheMember.isLeaf()) {
                        members.add(member);
                    }
                }
            }
        }

        if (floatRowDims != null && floatRowDims.size() > 0) {
            // 只判断第一个分区
            Set<String> dimNums = Arrays.stream(floatRowDims.get(0)).map(d -> d.getNumber()).collect(Collectors.toSet());
            for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                // 判断下是不是非行维
                String dimNumber = entry.getKey();
                if (dimNums.contains(dimNumber)) {
                    continue;
                }
                Dimension dimension = new Dimension();
                dimension.setNumber(dimNumber);
                entry.getValue().forEach(m -> {
                    // Property members expand to their referencing members with the ONLY range, as
                    // in the row-dimension pass.
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType())) {
                        Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimension.getNumber(),
                                m.getLongNumber());
                        if (CollectionUtils.isNotEmpty(refMembers)) {
                            for (String refMember : refMembers) {
                                Member refMemberObj = new Member(dimension);
                                refMemberObj.setNumber(refMember);
                                refMemberObj.setRange(RangeEnum.ONLY.getIndex());
                                dimension.add(refMemberObj);
                            }
                        }
                    } else {
                        Member dimMember = new Member(dimension);
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), m.getNumber(), dimension.getNumber(), varValues);
                        dimMember.setNumber(realDimByVar);
                        // Unlike row-dimension members, the template scope is not kept: every
                        // column member uses the ONLY range.
                        dimMember.setRange(RangeEnum.ONLY.getIndex());
                        // 包含非最底层
                        if (includeNotLeaf) {
                            dimension.add(dimMember);
                        } else {
                            Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimension.getNumber(), areaIndex);
                            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(dimension.getNumber(), viewId, realDimByVar);
                            if (cacheMember != null && cacheMember.isLeaf()) {
                                dimension.add(dimMember);
                            }
                        }
                    }
                });
                // The dimension is added even when leaf filtering left it empty.
                result.add(dimension);
            }
        }
        return result;
    }

    /**
     * 取得区域内所有列维值的集合，作为动态列，单元格展开
     */
    public List<Member[]> getFloatColSection(Long modelId, IMultiAreaSetting multiAreaSetting, Map<String, Map<String, String>> varValues, Boolean includeNotLeaf,
                                             @NotNull IModelCacheHelper modelCacheHelper, @NotNull FixTemplateModel templateModel) {
        if (multiAreaSetting == null) {
            return null;
        }
        List<Member[]> result = new LinkedList<>();
        List<String> colDims = multiAreaSetting.getColdims();
        if (colDims == null || colDims.isEmpty()) {
            return result;
        }
        // 找出属于列的维度单元格
        ISheet sheet = multiAreaSetting.getAreaSheet();
        List<List<ECell>> allColMemCells = new LinkedList<>();
        // The row count is read again for each column; columns without column-dimension cells are
        // skipped.
        int colCount = sheet.getRealMaxCols();
        for (int c = 0; c < colCount; c++) {
            List<ECell> colMemCells = new LinkedList<>();
            int rowCount = sheet.getRealMaxRows();
            for (int r = 0; r < rowCount; r++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                if (eCell != null && colDims.contains(eCell.getUserObject("dimnumber"))) {
                    colMemCells.add(eCell);
                }
            }
            if (colMemCells.size() > 0) {
                allColMemCells.add(colMemCells);
            }
        }
        // 所有列
        if (allColMemCells.size() > 0) {
            // One Dimension per column dimension number, shared by all members of that dimension
            // across the sections.
            Map<String, Dimension> dimensionMap = Maps.newLinkedHashMap();
            for (String dimNum : colDims) {
                Dimension dimension = new Dimension();
                dimension.setNumber(dimNum);
                dimensionMap.put(dimNum, dimension);
            }
            // 如果不包含非最底层的话，需要过滤列
            for (List<ECell> colMemCells : allColMemCells) {
                // 包含非最底层，把所有列成员加进去
                if (includeNotLeaf) {
                    Member[] mems = new Member[colMemCells.size()];
                    result.add(mems);
                    for (int i = 0; i < colMemCells.size(); i++) {
                        // A missing "number" user object becomes the string "null", since
                        // String.valueOf is applied to the raw object.
                        String dimNumber = String.valueOf((Object) colMemCells.get(i).getUserObject("dimnumber"));
                        String memNumber = String.valueOf((Object) colMemCells.get(i).getUserObject("number"));
                        Member member = new Member(dimensionMap.get(dimNumber));
                        member.setNumber(ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varValues));
                        mems[i] = member;
                    }
                } else {
                    // 仅添加最底层的列
                    Member[] mems = new Member[colMemCells.size()];
                    // A column is kept only when every member in it exists and is a leaf. For
                    // example, [M01, A1] is dropped if A1 has children, and the loop stops at the
                    // first failing member.
                    boolean isLeafCol = true;
                    for (int i = 0; i < colMemCells.size(); i++) {
                        String dimNumber = String.valueOf((Object) colMemCells.get(i).getUserObject("dimnumber"));
                        String memNumber = String.valueOf((Object) colMemCells.get(i).getUserObject("number"));
                        Member member = new Member(dimensionMap.get(dimNumber));
                        // 此处需替换动态变量
                        String realDimByVar = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varValues);
                        Long viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), dimNumber, multiAreaSetting.getAreaRangeStart());
                        kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(dimNumber, viewId, realDimByVar);
                        if (cacheMember == null || !cacheMember.isLeaf()) {
                            isLeafCol = false;
                            break;
                        }
                        member.setNumber(realDimByVar);
                        mems[i] = member;
                    }
                    if (isLeafCol) {
                        result.add(mems);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 将浮动行的成员组合加入对应区域的报表关系，实体成员不在实体集合内的行不加入
     */
    public void addFloatRelationList(Long reportId, FixTemplateModel templateModel, Map<String, List<ReportRelation>> reportRelationMap,
                                     Set<String> entityNumberSet) {
        if (flowRowsList != null && !flowRowsList.isEmpty() && templateModel != null && entityNumberSet != null) {
            for (FloatRows floatRows : flowRowsList) {
                String number = floatRows.getNumber();
                Optional<IMultiAreaSetting> first =
                        templateModel.getAreaRanges().stream().filter(areaSetting -> areaSetting.getAreaRangeStart().equals(number)).findFirst();
                List<String> floatDims = floatRows.getFloatDims();
                if (first.isPresent()) {
                    IMultiAreaSetting multiAreaSetting = first.get();
                    // Relations are stored under the full area range, not the start cell.
                    List<ReportRelation> relationList =
                            reportRelationMap.computeIfAbsent(multiAreaSetting.getAreaRange(), v -> new ArrayList<>());
                    // 缩进关系只有一个
                    ReportRelation rowRelation = null;
                    if (CollectionUtils.isEmpty(relationList)) {
                        rowRelation = new ReportRelation();
                        rowRelation.setDimNumbers(floatDims.toArray(new String[0]));
                        relationList.add(rowRelation);
                    } else {
                        rowRelation = relationList.get(0);
                    }

                    List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();
                    for (FloatRows.FloatRow floatRow : floatRowList) {
                        List<String> colItems = floatRow.getColItems();
                        boolean needAdd = true;
                        // A row is dropped when its entity member is not in entityNumberSet. For
                        // example, with dims [Entity, Account] and set {E01}, row [E02, A1] is
                        // skipped while [E01, A1] is added.
                        for (int i = 0; i < colItems.size(); i++) {
                            String dimensionNumber = floatDims.get(i);
                            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                                String memberNumber = colItems.get(i);
                                if (!entityNumberSet.contains(memberNumber)) {
                                    needAdd = false;
                                }
                            }
                        }
                        if (needAdd) {
                            rowRelation.addMemberRelation(colItems.toArray(new String[0]));
                        }
                    }
                }
            }
        }
    }

    public String getCurrentOrgNumber() {
        return currentOrgNumber;
    }

    /**
     * Set before getMemberByTemplateScope; compared for equality with entity member numbers during
     * the float query.
     */
    public void setCurrentOrgNumber(String currentOrgNumber) {
        this.currentOrgNumber = currentOrgNumber;
    }

    public String getCurrentOrgLongNumber() {
        return currentOrgLongNumber;
    }

    /**
     * Set before getMemberByTemplateScope; when non-null, it turns on the entity filter, and
     * members are kept if their long number starts with this value followed by "!".
     */
    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        this.currentOrgLongNumber = currentOrgLongNumber;
    }
}
