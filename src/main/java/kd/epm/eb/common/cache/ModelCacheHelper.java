/*
 * Builds and holds the lookups of one model, and answers dimension, view and member queries from
 * them. The dimensions are read once into a by-number map and a by-id map. Datasets and
 * business-model view rows are read per id on first request and kept under this object's lock. A
 * view query goes from dataset to business model (0 when the dataset is missing) to view rows to
 * view ids. A member query first resolves the dimension, then asks it for the member in a view,
 * and inRange widens one member into a list shaped by a RangeEnum value.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.ModelCacheLoader;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The cache of one model, filled from the stored model, dimensions, member trees, views, datasets
 * and business models on first use.
 */
public class ModelCacheHelper implements IModelCacheHelper {

    private final Model model;
    /**
     * Null until loadDimensions runs; it is assigned last there, so a non-null value also means
     * dimensionsById is filled.
     */
    private Map<String, Dimension> dimensions;
    private Map<Long, Dimension> dimensionsById;
    /**
     * Keyed by dataset id. It can hold a null value when the loader returns null; getDataset tests
     * with containsKey, so such an id is not read again.
     */
    private final Map<Long, Dataset> datasets = new HashMap<>();
    /**
     * Business model id to the rows returned by busModelViewRows, loaded once per id and never
     * dropped for the life of this cache.
     */
    private final Map<Long, Map<Long, DynamicObject>> busModelViewRows = new HashMap<>();

    public ModelCacheHelper(Model model) {
        this.model = model;
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Long getModelId() {
        return model.getId();
    }

    /**
     * Each dimension accessor calls this first. The null check makes every call after the first a
     * no-op. Both maps are LinkedHashMaps, so the model's dimension order from the loader is kept
     * for every list and array built from them.
     */
    private synchronized void loadDimensions() {
        if (dimensions != null) {
            return;
        }
        Map<String, Dimension> byNumber = new LinkedHashMap<>();
        Map<Long, Dimension> byId = new LinkedHashMap<>();
        for (Dimension dim : ModelCacheLoader.loadDimensions(model.getId())) {
            byNumber.put(dim.getNumber(), dim);
            byId.put(dim.getId(), dim);
        }
        // dimensionsById is set before dimensions because dimensions != null is the check that
        // loading has finished.
        dimensionsById = byId;
        dimensions = byNumber;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        loadDimensions();
        return dimNumber == null ? null : dimensions.get(dimNumber);
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        loadDimensions();
        return dimensionId == null ? null : dimensionsById.get(dimensionId);
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        loadDimensions();
        // A copy is returned, so a caller that changes it cannot alter the cached map.
        return new LinkedHashMap<>(dimensions);
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        // Built from getDimensionList(datasetId), so it falls back to every dimension under the
        // same conditions as that method.
        Map<String, Dimension> map = new LinkedHashMap<>();
        for (Dimension d : getDimensionList(datasetId)) {
            map.put(d.getNumber(), d);
        }
        return map;
    }

    @Override
    public List<Dimension> getDimensionList() {
        loadDimensions();
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset ds = getDataset(datasetId);
        // A missing dataset, or one with no dimension ids, stands for the whole model rather than
        // for none.
        if (ds == null || ds.getDimensionIdList().isEmpty()) {
            return getDimensionList();
        }
        List<Dimension> list = new ArrayList<>();
        // Going over the model's list, not the dataset's id list, keeps the model's dimension
        // order. For example, dataset ids [7, 3] with model order 3 then 7 give [dim 3, dim 7].
        for (Dimension d : getDimensionList()) {
            if (ds.getDimensionIdList().contains(d.getId())) {
                list.add(d);
            }
        }
        return list;
    }

    @Override
    public List<Dimension> getDimensionList(String[] dimNumbers) {
        // the dimensions named, in the model's dimension order (not the order of the numbers given)
        java.util.Set<Long> wanted = new java.util.HashSet<>();
        // A number that matches no dimension is skipped. The set also drops duplicates, so each
        // dimension appears at most once.
        for (String number : dimNumbers) {
            Dimension d = getDimension(number);
            if (d != null) {
                wanted.add(d.getId());
            }
        }
        List<Dimension> list = new ArrayList<>();
        for (Dimension d : getDimensionList()) {
            if (wanted.contains(d.getId())) {
                list.add(d);
            }
        }
        return list;
    }

    @Override
    public Map<Long, Dimension> getDimensionMapById() {
        loadDimensions();
        return new LinkedHashMap<>(dimensionsById);
    }

    @Override
    public String[] getDimensionNums() {
        return toNumbers(getDimensionList());
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return toNumbers(getDimensionList(datasetId));
    }

    private static String[] toNumbers(List<Dimension> dims) {
        String[] nums = new String[dims.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = dims.get(i).getNumber();
        }
        return nums;
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        Map<Long, DynamicObject> rows = busModelViewRows(busModelId);
        // No rows, including for a null or 0 business model id, gives all dimensions rather than
        // an empty list.
        if (rows.isEmpty()) {
            return getDimensionList();
        }
        List<Dimension> list = new ArrayList<>();
        for (Dimension d : getDimensionList()) {
            if (rows.containsKey(d.getId())) {
                list.add(d);
            }
        }
        return list;
    }

    @Override
    public synchronized Dataset getDataset(Long datasetId) {
        // Null and 0 both mean no dataset; they return null without calling the loader or storing
        // anything.
        if (datasetId == null || datasetId == 0L) {
            return null;
        }
        if (!datasets.containsKey(datasetId)) {
            datasets.put(datasetId, ModelCacheLoader.loadDataset(datasetId));
        }
        return datasets.get(datasetId);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset ds = getDataset(datasetId);
        // A missing dataset maps to 0L, which busModelViewRows treats as no business model, so the
        // view lookups then return empty maps.
        return ds == null ? 0L : ds.getBusModelId();
    }

    /** The view rows of a business model by dimension id: each with its view and view group. */
    private synchronized Map<Long, DynamicObject> busModelViewRows(Long busModelId) {
        // Returns an empty map without reading or caching anything when there is no business
        // model.
        if (busModelId == null || busModelId == 0L) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> rows = busModelViewRows.get(busModelId);
        if (rows == null) {
            rows = ModelCacheLoader.loadBusModelViewRows(busModelId);
            busModelViewRows.put(busModelId, rows);
        }
        return rows;
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        Map<String, Long> views = new LinkedHashMap<>();
        for (Map.Entry<Long, DynamicObject> e : busModelViewRows(busModelId).entrySet()) {
            // A row whose dimension id is not among the model's dimensions is left out.
            Dimension dim = getDimension(e.getKey());
            if (dim == null) {
                continue;
            }
            Long viewId = ModelCacheLoader.refId(e.getValue(), "view");
            // A ref id of 0 means the row names no view. The first view of its view group is used
            // instead: a group with views [12, 15] gives 12. An empty group leaves 0, and the
            // dimension is then left out.
            if (viewId == 0L) {
                List<Long> groupViews = ModelCacheLoader.loadViewGroupViews(ModelCacheLoader.refId(e.getValue(), "viewgroup"));
                viewId = groupViews.isEmpty() ? 0L : groupViews.get(0);
            }
            if (viewId != 0L) {
                views.put(dim.getNumber(), viewId);
            }
        }
        return views;
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        Map<String, Long> views = getViewsByBusModel(busModelId);
        Map<String, Long> all = new LinkedHashMap<>();
        // Looping over the model's dimensions gives the result the model's dimension order. A
        // dimension without a business-model view gets its default view only when SysDimensionEnum
        // says the dimension has views and that default is not 0; otherwise it is absent from the
        // map.
        for (Dimension d : getDimensionList()) {
            Long viewId = views.get(d.getNumber());
            if (viewId == null && SysDimensionEnum.dimHasView(d.getNumber()) && d.getDefaultViewId() != 0L) {
                viewId = d.getDefaultViewId();
            }
            if (viewId != null) {
                all.put(d.getNumber(), viewId);
            }
        }
        return all;
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        return getViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId) {
        return getViewsByBusModelIncludeBase(getBusModelByDataSet(datasetId));
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        // Null when the business model sets no view for the dimension. This is unlike
        // getViewByDataSetAndDimNumber, which falls back to the default view.
        return getViewsByBusModel(busModelId).get(dimNumber);
    }

    @Override
    public Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        // the view the dataset's business model sets for the dimension, else the dimension's base view
        return getViewsByDataSetIncludeBase(datasetId).get(dimNumber);
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        for (Map.Entry<Long, DynamicObject> e : busModelViewRows(busModelId).entrySet()) {
            Dimension dim = getDimension(e.getKey());
            if (dim == null) {
                continue;
            }
            // This is the reverse preference of getViewsByBusModel: the view group's full list
            // comes first, and the single view is the fallback.
            List<Long> views = ModelCacheLoader.loadViewGroupViews(ModelCacheLoader.refId(e.getValue(), "viewgroup"));
            if (views.isEmpty()) {
                Long viewId = ModelCacheLoader.refId(e.getValue(), "view");
                if (viewId != 0L) {
                    // The single view is wrapped in an ArrayList so the entry is a modifiable list
                    // rather than a fixed singletonList.
                    views = new ArrayList<>(Collections.singletonList(viewId));
                }
            }
            if (!views.isEmpty()) {
                map.put(dim.getNumber(), views);
            }
        }
        return map;
    }

    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        List<Long> views = getViewGroupViewsByBusModel(busModelId).get(dimNumber);
        // Returns a new empty list instead of null when the business model gives nothing for the
        // dimension.
        return views == null ? new ArrayList<>() : views;
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId) {
        return getViewGroupViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public List<Long> getViewGroupViewsByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        return getViewGroupViewsByBusModelAndDimNumber(getBusModelByDataSet(datasetId), dimNumber);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNumber) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, memberNumber);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? null : dim.getMember(viewId, memberId);
    }

    @Override
    public Member getMember(String dimNumber, String memberNumber) {
        // View id 0L is the lookup this class uses for the base tree.
        return getMember(dimNumber, 0L, memberNumber);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, Long memberId, int range) {
        Member member = getMember(dimNumber, viewId, memberId);
        // An unknown dimension or member gives an empty list, never null.
        return member == null ? new ArrayList<>() : inRange(member, range);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range) {
        Member member = getMember(dimNumber, viewId, memberNumber);
        if (member == null) {
            return new ArrayList<>();
        }
        return inRange(member, range);
    }

    /** The members in a range around the member, in tree order. */
    static List<Member> inRange(Member member, int range) {
        // An int that matches no RangeEnum falls back to ONLY, so the member alone is returned.
        RangeEnum r = RangeEnum.getRangeByVal(range);
        List<Member> list = new ArrayList<>();
        if (r == null) {
            r = RangeEnum.ONLY;
        }
        switch (r) {
            case ALL:
                member.iterate(list::add);
                break;
            case ALL_EXCLUDE:
                member.iterateNoRoot(list::add);
                break;
            case DIRECTSUB:
                list.add(member);
                list.addAll(member.getChildren());
                break;
            case DIRECTSUB_EXCLUDE:
                list.addAll(member.getChildren());
                break;
            case ALL_DETAIL:
                // a leaf is its own detail member
                member.iterate(m -> {
                    if (m.isLeaf()) {
                        list.add(m);
                    }
                });
                break;
            case ALL_NOTDETAIL:
                // iterateNoRoot leaves the member itself out even when it has children, so only
                // non-leaf descendants are kept.
                member.iterateNoRoot(m -> {
                    if (!m.isLeaf()) {
                        list.add(m);
                    }
                });
                break;
            case ALL_DETAIL_INCLUDE:
                member.iterate(m -> {
                    // The member is matched by identity. If it is a leaf, the one visit adds it
                    // once, not twice.
                    if (m == member || m.isLeaf()) {
                        list.add(m);
                    }
                });
                break;
            case PEERS:
            case PEERS_EXCLUDE:
                Member parent = member.getParent();
                // A member with no parent is treated as its own only peer. So PEERS gives just
                // that member, and PEERS_EXCLUDE gives an empty list.
                List<Member> peers = parent == null ? Collections.singletonList(member) : parent.getChildren();
                for (Member m : peers) {
                    if (r == RangeEnum.PEERS || m != member) {
                        list.add(m);
                    }
                }
                break;
            case ANCESTOR:
            case ANCESTOR_EXCLUDE:
                for (Member p = member.getParent(); p != null; p = p.getParent()) {
                    // Inserting at index 0 while walking upward gives root-first order. With A
                    // over B over C, C under ANCESTOR gives [A, B, C], and under ANCESTOR_EXCLUDE
                    // gives [A, B].
                    list.add(0, p);
                }
                if (r == RangeEnum.ANCESTOR) {
                    list.add(member);
                }
                break;
            case ONLY:
            default:
                list.add(member);
                break;
        }
        return list;
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int range) {
        // Delegates unchanged, so the result is the same list getMember with a range returns.
        return getMember(dimNumber, viewId, memberNumber, range);
    }

    @Override
    public List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String memberNumber, int range) {
        // Delegates unchanged to getMember with a range.
        return getMember(dimNumber, viewId, memberNumber, range);
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, String memberNumber) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        // The lookup order is the business model's view, then each view in the dimension's view
        // list order, then getMember by number alone. With a business model id of 0 the first step
        // finds no view and is skipped.
        Long viewId = getViewByBusModelAndDimNumber(busModelId, dimNumber);
        Member m = viewId == null ? null : dim.getMember(viewId, memberNumber);
        if (m != null) {
            return m;
        }
        for (Long vid : dim.getViewList()) {
            m = dim.getMember(vid, memberNumber);
            if (m != null) {
                return m;
            }
        }
        return dim.getMember(memberNumber);
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimNumber, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        Long viewId = getViewByBusModelAndDimNumber(busModelId, dimNumber);
        // Same three-step lookup as the number overload, matched by member id.
        Member m = viewId == null ? null : dim.getMember(viewId, memberId);
        if (m != null) {
            return m;
        }
        for (Long vid : dim.getViewList()) {
            m = dim.getMember(vid, memberId);
            if (m != null) {
                return m;
            }
        }
        return dim.getMember(memberId);
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, String memberNumber) {
        return getMemberByAnyView(0L, dimNumber, memberNumber);
    }

    @Override
    public List<Member> getMemberByAnyView(String dimNumber, Long busModelId, String memberNumber, int range) {
        Member m = getMemberByAnyView(busModelId, dimNumber, memberNumber);
        return m == null ? new ArrayList<>() : inRange(m, range);
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, String memberNumbers) {
        List<String> numbers = new ArrayList<>();
        if (memberNumbers != null) {
            // Splits on commas, trims each part and drops blank ones, so "A, B,,C" yields [A, B,
            // C]. A null string gives an empty list.
            for (String n : memberNumbers.split(",")) {
                if (!n.trim().isEmpty()) {
                    numbers.add(n.trim());
                }
            }
        }
        return getMembers(dimNumber, viewId, numbers);
    }

    @Override
    public List<Member> getMembers(String dimNumber, Long viewId, java.util.Collection<String> memberNumbers) {
        List<Member> list = new ArrayList<>();
        Dimension dim = getDimension(dimNumber);
        for (String n : memberNumbers) {
            // One entry is added per number, null where none is found, so positions line up with
            // the input. An unknown dimension gives a list that is all nulls.
            list.add(dim == null ? null : dim.getMember(viewId, n));
        }
        return list;
    }

    @Override
    public List<Member> getMembers(String dimNumber, int level) {
        List<Member> list = new ArrayList<>();
        Dimension dim = getDimension(dimNumber);
        if (dim != null) {
            for (Member m : dim.getAllMembers()) {
                // Filters the dimension's getAllMembers() by getLevel(). With level 2, a member at
                // level 3 is left out and members at level 2 or lower are kept.
                if (m.getLevel() <= level) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        Dimension dim = getDimension(dimNumber);
        return dim == null ? new ArrayList<>() : dim.getAllMembers(viewId);
    }

    @Override
    public Member getMemberByVid(String dimNumber, Long viewId, Long vid) {
        for (Member m : getMembers(viewId, dimNumber)) {
            // A linear scan. Only ViewMember instances can match, and a null vid always gives
            // null.
            if (m instanceof ViewMember && vid != null && vid.equals(((ViewMember) m).getVid())) {
                return m;
            }
        }
        return null;
    }

    @Override
    public List<Member> getLeaf(Member member) {
        return member == null ? new ArrayList<>() : member.getLeaf();
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        View view = dim.getView(viewId);
        // A view id that the dimension does not know falls back to the dimension's own root.
        return view != null ? view.getRoot() : dim.getRoot();
    }

    /** The member as it stands in the view (or in the base tree). */
    private Member inView(Long viewId, Member member) {
        if (member == null) {
            return null;
        }
        Dimension dim = member.getDimension();
        if (dim == null) {
            return member;
        }
        // Matched by number. The given member is returned unchanged when the view has no member
        // with that number.
        Member m = dim.getMember(viewId, member.getNumber());
        return m == null ? member : m;
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>();
        Member m = inView(viewId, member);
        if (m == null) {
            return list;
        }
        if (includeSelf) {
            list.add(m);
        }
        // Walks parents from the member as it stands in the view, so the list is nearest first and
        // its end is the root.
        for (Member p = m.getParent(); p != null; p = p.getParent()) {
            list.add(p);
        }
        return list;
    }

    @Override
    public List<Member> getParentsByOrder(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = getParents(viewId, member, includeSelf);
        // Reversing the nearest-first list puts the root first, and puts the member itself last
        // when includeSelf is set.
        Collections.reverse(list);
        return list;
    }

    @Override
    public List<Member> getChildren(Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>();
        if (member == null) {
            return list;
        }
        if (includeSelf) {
            list.add(member);
        }
        list.addAll(member.getChildren());
        return list;
    }

    @Override
    public Member getMemberOffset(String dimNumber, String memberNumber, int offset) {
        // The member is looked up with view 0L, the same lookup getMember(dimNumber, memberNumber)
        // uses.
        return getMemberOffset(dimNumber, getMember(dimNumber, 0L, memberNumber), offset);
    }

    @Override
    public Member getMemberOffset(String dimNumber, Member member, int offset) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null || member == null) {
            return null;
        }
        List<Member> leaves = new ArrayList<>();
        // Leaves are gathered from every root in the dimension's root order. That single sequence
        // is what the offset counts along.
        for (Member root : dim.getRoots()) {
            root.iterate(m -> {
                if (m.isLeaf()) {
                    leaves.add(m);
                }
            });
        }
        int index = -1;
        for (int i = 0; i < leaves.size(); i++) {
            // Compared by number, so a member taken from a view matches the leaf with the same
            // number here. A member that is not a leaf is not found.
            if (leaves.get(i).getNumber().equals(member.getNumber())) {
                index = i;
                break;
            }
        }
        int target = index + offset;
        // A member not found, or an offset that runs off either end, gives null. With leaves [L1,
        // L2, L3] and member L2, offset +1 gives L3, while -2 gives target -1 and so null.
        if (index < 0 || target < 0 || target >= leaves.size()) {
            return null;
        }
        return leaves.get(target);
    }

    @Override
    public Map<Long, String> getMemberRate(String dimNumber, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        if (dim == null || memberId == null) {
            return null;
        }
        // The member's record is read from the store through the dimension's member model on every
        // call; nothing is cached here.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(memberId, dim.getMemberModel());
        if (obj == null) {
            return null;
        }
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("rateentry");
        // Null, not an empty map, when the record or its rate rows are missing.
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Map<Long, String> rates = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Long metricId = ModelCacheLoader.refId(row, "metric");
            // Rows without a metric are skipped. A later row for the same metric overwrites an
            // earlier one.
            if (metricId != 0L) {
                rates.put(metricId, row.getString("ratetype"));
            }
        }
        return rates;
    }

    @Override
    public Long getAnalyzeMemberViewId(Long viewId, Member member) {
        if (member == null) {
            return viewId;
        }
        Dimension dim = member.getDimension();
        if (dim == null) {
            return viewId;
        }
        View view = dim.getView(viewId);
        // The given view wins whenever it holds a member with this number.
        if (view != null && view.getMember(member.getNumber()) != null) {
            return viewId;
        }
        // Next comes the view the member itself came from, when it is a ViewMember with a non-zero
        // view id.
        if (member instanceof ViewMember && ((ViewMember) member).getViewId() != 0L) {
            return ((ViewMember) member).getViewId();
        }
        // Last, the first view in the dimension's view list that holds the number. If none does,
        // the given view id is returned unchanged.
        for (Long vid : dim.getViewList()) {
            View v = dim.getView(vid);
            if (v != null && v.getMember(member.getNumber()) != null) {
                return vid;
            }
        }
        return viewId;
    }

}
