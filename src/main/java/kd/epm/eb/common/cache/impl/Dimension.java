package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A cached dimension of a model: its base member tree and its views.
 */
public class Dimension extends AbstractTree {

    private static final long serialVersionUID = 1L;

    private Long modelId = 0L;
    private String shortNumber;
    private String noneNumber;
    private String memberModel;
    private String memberTable;
    private boolean sysDim;
    private boolean preset;
    private String fieldMapped;
    private Long defaultViewId = 0L;
    private final Map<Long, View> views = new LinkedHashMap<>();

    public Dimension() {
    }

    public Dimension(Long id, String name, String number) {
        super(id, number, name);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /** Number of the dimension's "None" member: the short number followed by "None". */
    public String getNoneNumber() {
        if (noneNumber != null) {
            return noneNumber;
        }
        // Without a stored value, short number "Acc" gives "AccNone"; with no short number the
        // full number is used.
        return (shortNumber == null ? getNumber() : shortNumber) + "None";
    }

    public void setNoneNumber(String noneNumber) {
        this.noneNumber = noneNumber;
    }

    public String getMemberModel() {
        if (memberModel == null || memberModel.isEmpty()) {
            // A blank stored value falls back to the enum's value for the dimension number.
            return SysDimensionEnum.getMemberTreemodelByNumber(getNumber());
        }
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public String getMemberTable() {
        if (memberTable == null || memberTable.isEmpty()) {
            return SysDimensionEnum.getMemberTableByNumber(getNumber());
        }
        return memberTable;
    }

    public void setMemberTable(String memberTable) {
        this.memberTable = memberTable;
    }

    public boolean isSysDim() {
        return sysDim;
    }

    public void setSysDim(boolean sysDim) {
        this.sysDim = sysDim;
    }

    /** Whether the dimension is one of the system's preset dimensions. */
    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    /** The field of control bills this (user-defined) dimension is mapped to, e.g. "dim1". */
    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    /**
     * Every member gets its dimension before the tree is built, so members read during the build
     * can reach it.
     */
    void setMembers(Collection<? extends Member> members) {
        for (Member m : members) {
            m.setDimension(this);
        }
        buildTree(members);
    }

    void addView(View view) {
        // A view with an id already present replaces the earlier view.
        view.setDimension(this);
        views.put(view.getId(), view);
    }

    void setDefaultViewId(Long defaultViewId) {
        this.defaultViewId = defaultViewId == null ? 0L : defaultViewId;
    }

    /** The default (preset) view of the dimension, 0 when it has none. */
    public Long getDefaultViewId() {
        // The views and the default view are filled by the loader, so both getters load first.
        ensureLoaded();
        return defaultViewId;
    }

    public View getView(Long viewId) {
        ensureLoaded();
        return viewId == null ? null : views.get(viewId);
    }

    public List<Long> getViewList() {
        ensureLoaded();
        return new ArrayList<>(views.keySet());
    }

    /** A member in the given view; with no view (null or 0 or unknown) the member of the base tree. */
    public Member getMember(Long viewId, String number) {
        // An unknown view id falls back silently to the base tree, so a typo reads base members.
        View view = getView(viewId);
        return view != null ? view.getMember(number) : getMember(number);
    }

    public Member getMember(Long viewId, Long id) {
        View view = getView(viewId);
        return view != null ? view.getMember(id) : getMember(id);
    }

    /** The members with the given ids in the view (or the base tree). */
    public List<Member> getMember(Long viewId, Collection<Long> ids) {
        View view = getView(viewId);
        return view != null ? view.getMemberByIds(ids) : getMemberByIds(ids);
    }

    public List<Member> getAllMembers(Long viewId) {
        View view = getView(viewId);
        return view != null ? view.getAllMembers() : getAllMembers();
    }

    public Map<String, Member> getAllMemberMap(Long viewId) {
        View view = getView(viewId);
        return view != null ? view.getAllMemberMap() : getAllMemberMap();
    }

    /** The ids of the members with the numbers in the view (or the base tree). */
    public List<Long> getMemberId(Long viewId, Collection<String> numbers) {
        List<Long> ids = new ArrayList<>();
        // Unknown numbers are skipped, so the ids need not line up with the numbers.
        for (String n : numbers) {
            Member m = getMember(viewId, n);
            if (m != null) {
                ids.add(m.getId());
            }
        }
        return ids;
    }

    /** The members that stand only in views (not in the base tree). */
    public List<Member> getViewMember() {
        // Only members whose number is missing from the base tree count. When several views have
        // the same such number, the first view in insertion order wins.
        ensureLoaded();
        List<Member> list = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (View view : views.values()) {
            for (Member m : view.getAllMembers()) {
                if (getMember(m.getNumber()) == null && seen.add(m.getNumber())) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    /** A member of the base tree (not of a view), by number. */
    public Member getStructOfMember(String number) {
        return getMember(number);
    }

    /** A member of the base tree (not of a view), by id. */
    public Member getStructOfMember(Long id) {
        return getMember(id);
    }

    public Member getMemberByNoView(String number) {
        return getMember(number);
    }

    /** The base members that belong to the dataset (members with no dataset belong to all). */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        List<Member> list = new ArrayList<>();
        for (Member m : getAllMembers()) {
            Long ds = m.getDatasetId();
            // Dataset 0 or null means the member belongs to every dataset.
            if (ds == null || ds == 0L || ds.equals(datasetId)) {
                list.add(m);
            }
        }
        return list;
    }
}
