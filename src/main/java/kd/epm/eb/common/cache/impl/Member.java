package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cached member of a dimension (or of a view of it), linked into its member tree.
 */
public class Member extends BaseCache {

    private static final long serialVersionUID = 1L;

    /** The aggregation sign of a member that is not added into its parent. */
    public static final String AGG_SKIP = "~";

    private String longNumber;
    private Long parentId = 0L;
    /**
     * Parent, dimension and tree are transient, while children are serialised; after
     * deserialisation the descendants come along but every parent link is null.
     */
    private transient Member parent;
    private final List<Member> children = new ArrayList<>();
    private int level;
    private boolean leaf = true;
    private transient Dimension dimension;
    private Long datasetId = 0L;
    private String aggType;
    private String storageType;
    private String datatype;
    private String simpleName;
    private String showNumber;
    private String source;
    private String use;
    private String auditTrailUse;
    private boolean disable;
    private boolean noLeafStorage;
    private transient AbstractTree tree;

    public Member() {
    }

    public Member(Long id, String number, String name) {
        super(id, number, name);
    }

    /** Builds members from rows (id, number, name, longnumber, parent, level, isleaf, dseq, ...); linked into a tree when asked. */
    public static List<Member> of(List<DynamicObject> objs, boolean link) {
        // Null rows give an empty list.
        List<Member> members = new ArrayList<>(objs == null ? 0 : objs.size());
        if (objs == null) {
            return members;
        }
        for (DynamicObject obj : objs) {
            Member m = new Member();
            m.load(obj);
            members.add(m);
        }
        if (link) {
            // If ids repeat, the last member with an id becomes the parent of that id's children.
            java.util.Map<Long, Member> byId = new java.util.HashMap<>(members.size());
            for (Member m : members) {
                byId.put(m.getId(), m);
            }
            for (Member m : members) {
                Member p = byId.get(m.getParentId());
                // A parent missing from the rows, or the member itself, leaves it unlinked with
                // its stored parent id; nothing is made a root here.
                if (p != null && p != m) {
                    p.addChild(m);
                }
            }
        }
        return members;
    }

    /** Reads the member's values from a member-tree row; reference fields may hold an object or its id. */
    public void load(DynamicObject obj) {
        setId(CacheRows.toId(obj.get("id")));
        setNumber(obj.getString("number"));
        setName(obj.getString("name"));
        setLongNumber(obj.getString("longnumber"));
        setParentId(CacheRows.toId(obj.get("parent")));
        // A missing level reads as 0, which a tree build later replaces.
        setLevel(CacheRows.toInt(obj.get("level")));
        Object isLeaf = obj.get("isleaf");
        // A missing isleaf counts as a leaf.
        setLeaf(isLeaf == null || CacheRows.toBool(isLeaf));
        setSeq(CacheRows.toInt(obj.get("dseq")));
        setAggType(CacheRows.toStr(obj.get("aggoprt")));
        setStorageType(CacheRows.toStr(obj.get("storagetype")));
        setDatatype(CacheRows.toStr(obj.get("datatype")));
        setDatasetId(CacheRows.toId(obj.get("dataset")));
        setSimpleName(CacheRows.toStr(obj.get("simplename")));
        setSource(CacheRows.toStr(obj.get("membersource")));
        setUse(CacheRows.toStr(obj.get("use")));
        setAuditTrailUse(CacheRows.toStr(obj.get("audittrailuse")));
        setDisable(CacheRows.toBool(obj.get("disable")));
        setNoLeafStorage(CacheRows.toBool(obj.get("noleafstorage")));
        String show = CacheRows.toStr(obj.get("shownumber"));
        // A blank show number falls back to the number.
        setShowNumber(show == null || show.trim().isEmpty() ? getNumber() : show);
        // A missing long number falls back to the number.
        if (getLongNumber() == null) {
            setLongNumber(getNumber());
        }
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId == null ? 0L : parentId;
    }

    public Member getParent() {
        return parent;
    }

    public void setParent(Member parent) {
        this.parent = parent;
    }

    public List<Member> getChildren() {
        return children;
    }

    /** Links the child under this member; this member is no longer a leaf. */
    public void addChild(Member child) {
        // contains uses equals, so a different object with the same id and number is also ignored.
        // The child is not removed from any previous parent's list.
        if (child == null || children.contains(child)) {
            return;
        }
        children.add(child);
        child.parent = this;
        // Overwrites the stored parent id so it always matches the link.
        child.parentId = getId();
        this.leaf = false;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Long getDimensionId() {
        return dimension == null ? null : dimension.getId();
    }

    public String getDimensionNumber() {
        return dimension == null ? null : dimension.getNumber();
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId == null ? 0L : datasetId;
    }

    public String getAggType() {
        return aggType;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    /** Whether the member is added into its parent: every sign but skip. */
    public boolean hasAgg() {
        // A null sign counts as added.
        return aggType == null || !AGG_SKIP.equals(aggType);
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getShowNumber() {
        // Never null while the number is set.
        return showNumber == null ? getNumber() : showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    /** Where the member comes from (a member source / view member source index). */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** Whether the member was made for an analysis view. */
    public boolean isAnalyzeMember() {
        // A null source is never an analysis member.
        return kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(source);
    }

    /** What a metric member is used for. */
    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }

    /** What an audit-trail member is used for (an AuditTrailUseEnum code). */
    public String getAuditTrailUse() {
        return auditTrailUse;
    }

    public void setAuditTrailUse(String auditTrailUse) {
        this.auditTrailUse = auditTrailUse;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    /** Whether values are stored on the member even when it is not a leaf. */
    public boolean isNoLeafStorage() {
        return noLeafStorage;
    }

    public void setNoLeafStorage(boolean noLeafStorage) {
        this.noLeafStorage = noLeafStorage;
    }

    public String getParentNumber() {
        return parent == null ? null : parent.getNumber();
    }

    /** The view (or the dimension's base tree) the member stands in. */
    public AbstractTree getViewOrDim() {
        return tree;
    }

    void setTree(AbstractTree tree) {
        this.tree = tree;
    }

    /** The member and all its descendants, parents first. */
    public List<Member> getAllMembers() {
        List<Member> all = new ArrayList<>();
        // Pre-order: each parent comes before its children, and children keep list order.
        // Recursion depth equals the subtree depth.
        iterate(all::add);
        return all;
    }

    /** The leaves at or under the member. */
    public List<Member> getLeaf() {
        List<Member> leaves = new ArrayList<>();
        iterate(m -> {
            if (m.isLeaf()) {
                leaves.add(m);
            }
        });
        return leaves;
    }

    /** The member's name prefixed with the names of the given parents (root first), joined by "_". */
    public String getLongName(List<Member> parents) {
        // Null parents are skipped. Parents named A and B on a member named C give "A_B_C".
        StringBuilder sb = new StringBuilder();
        if (parents != null) {
            for (Member p : parents) {
                if (p == null) {
                    continue;
                }
                sb.append(p.getName()).append('_');
            }
        }
        return sb.append(getName()).toString();
    }

    /** Visits this member and all its descendants, parents first. */
    public void iterate(Consumer<Member> consumer) {
        consumer.accept(this);
        iterateNoRoot(consumer);
    }

    /** Visits all descendants of this member, parents first, not the member itself. */
    public void iterateNoRoot(Consumer<Member> consumer) {
        for (Member child : children) {
            child.iterate(consumer);
        }
    }

    /** All descendants of this member, parents first. */
    public List<Member> getAllChildrenMembers() {
        if (children.isEmpty()) {
            // The empty result is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        List<Member> all = new ArrayList<>();
        iterateNoRoot(all::add);
        return all;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The classes must match exactly, so an AccountMember never equals a plain Member with the
        // same id and number.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Member o = (Member) obj;
        // Equality uses id and number only, so the same member linked into two views compares
        // equal.
        return java.util.Objects.equals(getId(), o.getId()) && java.util.Objects.equals(getNumber(), o.getNumber());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields, matching equals.
        return java.util.Objects.hash(getId(), getNumber());
    }
}
