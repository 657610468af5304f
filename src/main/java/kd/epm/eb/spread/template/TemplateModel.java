/*
 * Holds a report template's parts (base info, dimension views, page and viewpoint entries, the
 * dynamic area's partitions, fixed data areas and formulas) and derives member lists from them.
 * retrieveQuoteMembers, retrieveQuoteMembersWithChildren and retrieveQuoteMembersWithScope start
 * from namedMembers, which flattens page, viewpoint, area viewpoint and partition members into
 * (dimension number, member) pairs. The resolving variants pass variables through ReportVarUtil
 * and widen each member by its scope through expand, against the model cache and the view stored
 * for its dimension. getReportRelationList builds cartesian products of member lists, per
 * partition through relation or per sheet line through sheetRelation, both using cross. Views must
 * be set, or filled by initDimensionViewsFromDataSet, before these calls, because expand reads
 * dimemsionViews as it stands.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * A dynamic report template (one data area cut into row and column partitions); the base of the
 * fixed template.
 */
public class TemplateModel implements ITemplateModel, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Whether a template entry stands for a property of the dimension rather than a member.
     */
    public static boolean isProperty(IDimensionMember m) {
        // Compares the entry's type code with the index of RangeF7PropertyCataEnum.Property. The
        // retrieve methods, addDto and relation use this test to skip property entries, so only
        // real members are listed or expanded.
        return RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType());
    }

    /**
     * Source of the model and dataset ids; getModelId and initDimensionViewsFromDataSet both treat
     * a missing value as nothing to do.
     */
    private BgTemplate templateBaseInfo;

    /**
     * View id per plain dimension number, plus per-area entries whose key contains an underscore.
     * Every expand call looks up the plain dimension number here.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>(16);

    private List<IPageDimensionEntry> pagemembentry = new ArrayList<>(4);

    private List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>(4);

    /**
     * Row and column dimensions of the dynamic area; getRowcolDims adds them after the partitions'
     * dimensions.
     */
    private IAreaRangeEntry areaRangeEntry;

    /**
     * Fixed data areas. An empty list is what lets getReportRelationList report the "dynamic"
     * relations.
     */
    private List<IMultiAreaSetting> areaRanges = new ArrayList<>(2);

    /**
     * Row and column partitions of the dynamic area; null means there are none, which
     * getAllPartitions and getReportRelationList both check.
     */
    private IPartitionSetting partitionSetting;

    /**
     * A LinkedHashMap, so formulas come back in the order they were stored.
     */
    private Map<String, Map<String, String>> formulaMap = new LinkedHashMap<>(8);

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    @Override
    public Long getModelId() {
        // Null when no base info is set, which makes initDimensionViewsFromDataSet return early.
        return templateBaseInfo == null ? null : templateBaseInfo.getModelID();
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        // A null argument becomes an empty map, so the loops and get calls on dimemsionViews in
        // this class never meet a null map.
        this.dimemsionViews = dimemsionViews == null ? new HashMap<String, Long>(16) : dimemsionViews;
    }

    @Override
    public Map<String, Long> getDimensionView() {
        // Drops every key containing an underscore and keeps only plain dimension numbers; for
        // example {"Entity": 1, "Entity_B3:D9": 2} yields {"Entity": 1}. The result is a fresh
        // map, so changes to it do not reach the template.
        Map<String, Long> views = new HashMap<>(dimemsionViews.size());
        for (Map.Entry<String, Long> e : dimemsionViews.entrySet()) {
            if (e.getKey().indexOf('_') < 0) {
                views.put(e.getKey(), e.getValue());
            }
        }
        return views;
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    public void setPagemembentry(List<IPageDimensionEntry> pagemembentry) {
        this.pagemembentry = pagemembentry;
    }

    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    public void setViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentry) {
        this.viewpointmembentry = viewpointmembentry;
    }

    @Override
    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
    }

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges;
    }

    @Override
    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    /**
     * All row/column partitions of the template: the dynamic area's and the floating ones of the
     * fixed areas.
     */
    public List<RowColPartition> getAllPartitions() {
        // Order is row partitions, then column partitions, then each area's float partitions in
        // list order; getRowcolDims, namedMembers and the by-column scopes all inherit this order.
        // Areas without float infos, and float infos without a partition, add nothing.
        List<RowColPartition> list = new ArrayList<>(4);
        if (partitionSetting != null) {
            list.addAll(partitionSetting.getRowPartition());
            list.addAll(partitionSetting.getColPartition());
        }
        for (IMultiAreaSetting area : areaRanges) {
            if (area.getFloatInfos() != null) {
                for (MultiAreaSetting.FloatInfo info : area.getFloatInfos()) {
                    if (info.getPartition() != null) {
                        list.add(info.getPartition());
                    }
                }
            }
        }
        return list;
    }

    @Override
    public List<String> getRowcolDims() {
        // The LinkedHashSet keeps the first place each dimension number appears, so a dimension
        // used both in a partition and in the area entry is listed once, in its partition
        // position.
        Set<String> dims = new LinkedHashSet<>(8);
        for (RowColPartition p : getAllPartitions()) {
            for (IRowColDimensionEntry e : p.getRowColDimensionEntries()) {
                dims.add(e.getDimension().getNumber());
            }
        }
        if (areaRangeEntry != null) {
            for (IDimension d : areaRangeEntry.getRowdimensions()) {
                dims.add(d.getNumber());
            }
            for (IDimension d : areaRangeEntry.getColdimensions()) {
                dims.add(d.getNumber());
            }
        }
        for (IMultiAreaSetting area : areaRanges) {
            dims.addAll(area.getRowdims());
            dims.addAll(area.getColdims());
        }
        return new ArrayList<>(dims);
    }

    @Override
    public void initDimensionViewsFromDataSet() {
        // Needs base info, a dataset id and a model id; without any one of them the views are left
        // unchanged.
        if (templateBaseInfo == null || templateBaseInfo.getDatasetID() == null || getModelId() == null) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> views = modelCache.getViewsByDataSet(templateBaseInfo.getDatasetID());
        if (views != null) {
            for (Map.Entry<String, Long> e : views.entrySet()) {
                // putIfAbsent keeps views already set on the template, so the dataset only fills
                // dimensions that have none; a null map from the cache adds nothing.
                dimemsionViews.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Every (dimension, member entry) the template names, in template order.
     */
    protected List<Object[]> namedMembers() {
        // Each element is a two-item array, the dimension number at 0 and the IDimensionMember at
        // 1, which callers cast back. Order is page members, viewpoint members, each area's
        // viewpoint members, then partition members as given by getAllPartitions. Viewpoint
        // entries without a member are skipped. Properties and duplicates are not filtered here,
        // so callers do that.
        List<Object[]> list = new ArrayList<>(32);
        for (IPageDimensionEntry e : pagemembentry) {
            for (IDimensionMember m : e.getMembers()) {
                list.add(new Object[]{e.getDimension().getNumber(), m});
            }
        }
        for (IViewPointDimensionEntry e : viewpointmembentry) {
            if (e.getMember() != null) {
                list.add(new Object[]{e.getDimension().getNumber(), e.getMember()});
            }
        }
        for (IMultiAreaSetting area : areaRanges) {
            if (area.getAreaViewpointmembentry() != null) {
                for (IViewPointDimensionEntry e : area.getAreaViewpointmembentry()) {
                    if (e.getMember() != null) {
                        list.add(new Object[]{e.getDimension().getNumber(), e.getMember()});
                    }
                }
            }
        }
        for (RowColPartition p : getAllPartitions()) {
            for (IRowColDimensionEntry e : p.getRowColDimensionEntries()) {
                for (IDimensionMember m : e.getMembers()) {
                    list.add(new Object[]{e.getDimension().getNumber(), m});
                }
            }
        }
        return list;
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> result = new LinkedHashMap<>(16);
        for (Object[] named : namedMembers()) {
            IDimensionMember m = (IDimensionMember) named[1];
            // Property entries and numberless members are skipped. The LinkedHashSet per dimension
            // drops repeated numbers while keeping first-seen order. Numbers are taken as written,
            // so variables stay unresolved.
            if (!isProperty(m) && m.getNumber() != null) {
                result.computeIfAbsent((String) named[0], k -> new LinkedHashSet<>(8)).add(m.getNumber());
            }
        }
        return result;
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache,
                                                                           Map<String, Map<String, String>> varValues) {
        // Delegates with includeNotLeaf true, so non-leaf members reached by a scope are kept.
        return retrieveQuoteMembersWithChildren(modelId, memberPropCache, varValues, true);
    }

    /**
     * The members the template covers, by dimension: variables replaced by their values and each
     * member taken with the members its scope reaches; with includeNotLeaf false only leaves are
     * kept.
     */
    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache,
                                                                           Map<String, Map<String, String>> varValues, boolean includeNotLeaf) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Collection<String>> result = new LinkedHashMap<>(16);
        for (Object[] named : namedMembers()) {
            String dim = (String) named[0];
            IDimensionMember m = (IDimensionMember) named[1];
            if (isProperty(m) || m.getNumber() == null) {
                continue;
            }
            // When no variable values are given and TemplateVarCommonUtil.checkIsVar flags the
            // number, the variable is kept as written; in every other case
            // ReportVarUtil.getRealDimByVar supplies the number to expand.
            String number = varValues == null && TemplateVarCommonUtil.checkIsVar(m.getNumber(), dim)
                    ? m.getNumber() : ReportVarUtil.getRealDimByVar(modelId, m.getNumber(), dim, varValues);
            // Expansion uses the view stored under the plain dimension number. Results merge into
            // one LinkedHashSet per dimension, so overlapping scopes add each number once.
            result.computeIfAbsent(dim, k -> new LinkedHashSet<>(8))
                    .addAll(expand(modelCache, dim, dimemsionViews.get(dim), number, m.getScope(), includeNotLeaf));
        }
        return result;
    }

    /**
     * The member numbers a member with a scope reaches.
     */
    protected static List<String> expand(IModelCacheHelper modelCache, String dim, Long viewId, String number, int scope, boolean includeNotLeaf) {
        // A variable number, or one the cache cannot find in the given view, comes back alone and
        // unchanged, so unresolved names still appear in results. A member that is found is
        // replaced by whatever the cache returns for it under the scope, filtered to leaves when
        // includeNotLeaf is false. The number itself appears only if that lookup returns it.
        List<String> numbers = new ArrayList<>(4);
        Member member = TemplateVarCommonUtil.checkIsVar(number, dim) ? null : modelCache.getMember(dim, viewId, number);
        if (member == null) {
            numbers.add(number);
            return numbers;
        }
        for (Member r : modelCache.getMember(dim, viewId, number, scope)) {
            if (includeNotLeaf || r.isLeaf()) {
                numbers.add(r.getNumber());
            }
        }
        return numbers;
    }

    /**
     * One scope per row/column partition (or a single one without partitions): the page and
     * viewpoint members together with the partition's members, each with its view.
     */
    @Override
    public List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId, MemberPropCache memberPropCache,
                                                                                                Map<String, Map<String, String>> varValues) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Page and viewpoint members form a shared base scope that every partition scope starts
        // from.
        Map<String, Set<TemplateTaskMemberDto>> common = new LinkedHashMap<>(8);
        for (IPageDimensionEntry e : pagemembentry) {
            for (IDimensionMember m : e.getMembers()) {
                addDto(common, modelCache, modelId, e.getDimension().getNumber(), m, varValues);
            }
        }
        for (IViewPointDimensionEntry e : viewpointmembentry) {
            if (e.getMember() != null) {
                addDto(common, modelCache, modelId, e.getDimension().getNumber(), e.getMember(), varValues);
            }
        }
        List<Map<String, Set<TemplateTaskMemberDto>>> result = new ArrayList<>(4);
        List<RowColPartition> partitions = getAllPartitions();
        // Without any partition, the base scope alone is returned as the single element.
        if (partitions.isEmpty()) {
            result.add(common);
            return result;
        }
        for (RowColPartition p : partitions) {
            // Each partition gets copies of the base sets, so members added for one partition do
            // not leak into the base or into other partitions' scopes.
            Map<String, Set<TemplateTaskMemberDto>> scope = new LinkedHashMap<>(common.size() + 4);
            for (Map.Entry<String, Set<TemplateTaskMemberDto>> e : common.entrySet()) {
                scope.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
            }
            for (IRowColDimensionEntry e : p.getRowColDimensionEntries()) {
                for (IDimensionMember m : e.getMembers()) {
                    addDto(scope, modelCache, modelId, e.getDimension().getNumber(), m, varValues);
                }
            }
            result.add(scope);
        }
        return result;
    }

    private void addDto(Map<String, Set<TemplateTaskMemberDto>> scope, IModelCacheHelper modelCache, long modelId, String dim,
                        IDimensionMember m, Map<String, Map<String, String>> varValues) {
        // Properties and numberless entries add nothing.
        if (isProperty(m) || m.getNumber() == null) {
            return;
        }
        // Same variable rule as retrieveQuoteMembersWithChildren: with no values, a flagged
        // variable is kept as written; otherwise it goes through ReportVarUtil.getRealDimByVar.
        boolean keepVar = varValues == null && TemplateVarCommonUtil.checkIsVar(m.getNumber(), dim);
        String number = keepVar ? m.getNumber() : ReportVarUtil.getRealDimByVar(modelId, m.getNumber(), dim, varValues);
        Long viewId = dimemsionViews.get(dim);
        Set<TemplateTaskMemberDto> set = scope.computeIfAbsent(dim, k -> new LinkedHashSet<>(8));
        // Numbers already in the set are gathered first, and present.add filters the expansion
        // against them. As a result each member number gets at most one DTO per dimension, even
        // when scopes overlap, and each new DTO carries the dimension's stored view id.
        Set<String> present = new HashSet<>(8);
        for (TemplateTaskMemberDto dto : set) {
            present.add(dto.getMemberNumber());
        }
        for (String n : expand(modelCache, dim, viewId, number, m.getScope(), true)) {
            if (present.add(n)) {
                TemplateTaskMemberDto dto = new TemplateTaskMemberDto();
                dto.setMemberNumber(n);
                dto.setViewId(viewId);
                set.add(dto);
            }
        }
    }

    @Override
    public Map<String, Collection<kd.epm.eb.common.model.Member>> retrieveQuoteMembersWithScope() {
        Map<String, Collection<kd.epm.eb.common.model.Member>> result = new LinkedHashMap<>(16);
        // Duplicates are judged by number and scope together. "A#0" and "A#1" are different keys,
        // so the same member under two scopes yields two entries, while a repeated pair yields
        // one.
        Map<String, Set<String>> seen = new HashMap<>(16);
        for (Object[] named : namedMembers()) {
            String dim = (String) named[0];
            IDimensionMember m = (IDimensionMember) named[1];
            if (isProperty(m) || m.getNumber() == null) {
                continue;
            }
            if (seen.computeIfAbsent(dim, k -> new HashSet<>(8)).add(m.getNumber() + "#" + m.getScope())) {
                result.computeIfAbsent(dim, k -> new ArrayList<>(8)).add(toModelMember(m));
            }
        }
        return result;
    }

    /**
     * Copies id, number, name and scope into a new model member; its other fields are left unset.
     */
    protected static kd.epm.eb.common.model.Member toModelMember(IDimensionMember m) {
        kd.epm.eb.common.model.Member member = new kd.epm.eb.common.model.Member();
        member.setId(m.getId());
        member.setNumber(m.getNumber());
        member.setName(m.getName());
        member.setScope(m.getScope());
        return member;
    }

    @Override
    public Map<String, List<ReportRelation>> getReportRelationList(long modelId, MemberPropCache memberPropCache,
                                                                   Map<String, Map<String, String>> varValues) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Results are keyed by each area's range string, in area order; a fixed area with neither
        // float infos nor a sheet gets no entry.
        Map<String, List<ReportRelation>> result = new LinkedHashMap<>(4);
        for (IMultiAreaSetting area : areaRanges) {
            if (area.getFloatInfos() == null || area.getFloatInfos().isEmpty()) {
                if (area.getAreaSheet() != null) {
                    // An area without float partitions is described by its sheet, as two
                    // relations: rows first, then columns.
                    result.put(area.getAreaRange(), new ArrayList<>(Arrays.asList(
                            sheetRelation(modelCache, modelId, area, area.getRowdims(), true, varValues),
                            sheetRelation(modelCache, modelId, area, area.getColdims(), false, varValues))));
                }
                continue;
            }
            // Otherwise the area gets one relation per float partition; float infos without a
            // partition are skipped.
            List<ReportRelation> relations = new ArrayList<>(area.getFloatInfos().size());
            for (MultiAreaSetting.FloatInfo info : area.getFloatInfos()) {
                if (info.getPartition() != null) {
                    relations.add(relation(modelCache, modelId, info.getPartition(), varValues));
                }
            }
            result.put(area.getAreaRange(), relations);
        }
        // The dynamic relations are built only when there are no fixed areas and a partition
        // setting is present. Rows are processed before columns, and partitions are merged within
        // each side only.
        if (areaRanges.isEmpty() && partitionSetting != null) {
            List<ReportRelation> relations = new ArrayList<>(2);
            for (List<RowColPartition> partitions : Arrays.asList(partitionSetting.getRowPartition(), partitionSetting.getColPartition())) {
                // partitions over the same dimensions make one relation
                Map<List<String>, ReportRelation> byDims = new LinkedHashMap<>(2);
                for (RowColPartition p : partitions) {
                    ReportRelation relation = relation(modelCache, modelId, p, varValues);
                    // Arrays.asList compares by content, so a partition with the same dimension
                    // numbers in the same order finds the first relation, whose combination list
                    // absorbs the later ones. For example, two row partitions over [Account,
                    // Entity] give one relation holding both partitions' combinations. A different
                    // dimension order makes a separate relation.
                    ReportRelation same = byDims.putIfAbsent(Arrays.asList(relation.getDimNumbers()), relation);
                    if (same != null) {
                        same.getMemberRelationList().addAll(relation.getMemberRelationList());
                    }
                }
                relations.addAll(byDims.values());
            }
            result.put("dynamic", relations);
        }
        return result;
    }

    /**
     * The member combinations of a fixed area's rows (or columns): per sheet line, the members its cells are
     * tagged with ("dimnumber", "number", optional "scope") in the given dimensions.
     */
    private ReportRelation sheetRelation(IModelCacheHelper modelCache, long modelId, IMultiAreaSetting area, List<String> dims,
                                         boolean byRow, Map<String, Map<String, String>> varValues) {
        // The TreeMap keys lines by row (or column) index, so combinations come out in ascending
        // line order. Within a line, each dimension holds the expansion of the last tagged cell
        // visited for it.
        Map<Integer, Map<String, List<String>>> lines = new TreeMap<>();
        area.getAreaSheet().iteratorECells(cell -> {
            Object dim = cell.getUserObject("dimnumber");
            Object number = cell.getUserObject("number");
            // Only cells tagged with both a dimension and a number, in one of the requested
            // dimensions, count.
            if (dim != null && number != null && dims != null && dims.contains(dim.toString())) {
                Object scope = cell.getUserObject("scope");
                String real = ReportVarUtil.getRealDimByVar(modelId, number.toString(), dim.toString(), varValues);
                // A missing "scope" falls back to RangeEnum.ONLY's index. A present one is read
                // with Integer.parseInt, which throws for non-numeric text.
                lines.computeIfAbsent(byRow ? cell.getRow() : cell.getCol(), k -> new HashMap<>(4)).put(dim.toString(),
                        expand(modelCache, dim.toString(), dimemsionViews.get(dim.toString()), real,
                                scope == null ? RangeEnum.ONLY.getIndex() : Integer.parseInt(scope.toString()), true));
            }
        });
        String[] dimNumbers = dims == null ? new String[0] : dims.toArray(new String[0]);
        List<String[]> combos = new ArrayList<>(16);
        for (Map<String, List<String>> line : lines.values()) {
            // A line contributes only if it names every requested dimension; with dims [Account,
            // Entity], a row tagged only with Account is skipped.
            if (line.size() == dimNumbers.length) {
                List<List<String>> memberLists = new ArrayList<>(dimNumbers.length);
                for (String dim : dimNumbers) {
                    memberLists.add(line.get(dim));
                }
                // Member lists are ordered like dimNumbers, so each combination lines up with the
                // relation's dimension array.
                cross(memberLists, 0, new String[dimNumbers.length], combos);
            }
        }
        ReportRelation relation = new ReportRelation();
        relation.setDimNumbers(dimNumbers);
        relation.setMemberRelationList(combos);
        return relation;
    }

    /** The member combinations of a partition's dimensions. */
    private ReportRelation relation(IModelCacheHelper modelCache, long modelId, RowColPartition partition,
                                    Map<String, Map<String, String>> varValues) {
        // Dimension numbers follow the entries in order. Each entry's members are resolved through
        // ReportVarUtil.getRealDimByVar and expanded with non-leaves kept, after properties and
        // numberless members are dropped.
        List<IRowColDimensionEntry> entries = partition.getRowColDimensionEntries();
        String[] dims = new String[entries.size()];
        List<List<String>> memberLists = new ArrayList<>(entries.size());
        for (int i = 0; i < dims.length; i++) {
            IRowColDimensionEntry e = entries.get(i);
            dims[i] = e.getDimension().getNumber();
            List<String> numbers = new ArrayList<>(8);
            for (IDimensionMember m : e.getMembers()) {
                if (isProperty(m) || m.getNumber() == null) {
                    continue;
                }
                String number = ReportVarUtil.getRealDimByVar(modelId, m.getNumber(), dims[i], varValues);
                numbers.addAll(expand(modelCache, dims[i], dimemsionViews.get(dims[i]), number, m.getScope(), true));
            }
            memberLists.add(numbers);
        }
        List<String[]> combos = new ArrayList<>(16);
        // An entry whose members all drop out leaves an empty list, which makes the whole product
        // empty. A partition with no entries yields a single empty combination.
        cross(memberLists, 0, new String[dims.length], combos);
        ReportRelation relation = new ReportRelation();
        relation.setDimNumbers(dims);
        relation.setMemberRelationList(combos);
        return relation;
    }

    private static void cross(List<List<String>> lists, int i, String[] current, List<String[]> out) {
        // Builds the cartesian product depth-first: position i takes each value of list i in turn.
        // For [[A, B], [X, Y]] the output is [A, X], [A, Y], [B, X], [B, Y]. current is reused
        // across branches, so each finished combination is cloned before it is stored.
        if (i == lists.size()) {
            out.add(current.clone());
            return;
        }
        for (String s : lists.get(i)) {
            current[i] = s;
            cross(lists, i + 1, current, out);
        }
    }
}
