/*
 * Carries one dimension member for budget control: its identity and tree position, plus the
 * dimension, range and type that a caller assigns. Two static loaders build it from a stored
 * member row or from a cached member. Each loader returns null for null input and keeps the source
 * in object. loadFormCache simply forwards to the cached path. Range and scope are one field under
 * two names, and equality rests on number and dimension only.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * A member chosen for budget control or a range: the member, its dimension, range (scope) and type.
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private String showNumber;
    private Long parentId;
    private int level;
    /**
     * Defaults to true, so a member made by a constructor counts as a leaf until told otherwise.
     */
    private boolean leaf = true;
    private String aggType;
    private Long datasetId;
    private Long viewId;
    private Dimension dimension;
    /**
     * Starts as the index of RangeEnum.ONLY; setRange and setScope both write this field.
     */
    private int range = RangeEnum.ONLY.getIndex();
    private int type;
    private boolean property;
    private Object object;

    public Member() {
    }

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Member(Dimension dimension) {
        this.dimension = dimension;
    }

    public Member(Dimension dimension, String number) {
        this.dimension = dimension;
        this.number = number;
    }

    public Member(Long id) {
        this.id = id;
    }

    /** A member from a member-tree object (id, number, name, longnumber, parent, level, isleaf, aggoprt). */
    public static Member loadFromDynamicObject(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Member m = new Member();
        m.fill(obj);
        return m;
    }

    private void fill(DynamicObject obj) {
        this.id = obj.getLong("id");
        this.number = obj.getString("number");
        this.name = obj.getString("name");
        this.longNumber = obj.getString("longnumber");
        Object parent = obj.get("parent");
        // The parent may arrive as a loaded object or as a bare number, and either yields its id;
        // anything else, including null, leaves parentId null.
        this.parentId = parent instanceof DynamicObject ? Long.valueOf(((DynamicObject) parent).getLong("id"))
                : parent instanceof Number ? Long.valueOf(((Number) parent).longValue()) : null;
        this.level = obj.getInt("level");
        // A missing isleaf value counts as a leaf, matching the field default.
        this.leaf = obj.get("isleaf") == null || obj.getBoolean("isleaf");
        this.aggType = obj.getString("aggoprt");
        this.object = obj;
    }

    /** A member from a cached member. */
    public static Member loadFromCacheMember(kd.epm.eb.common.cache.impl.Member m) {
        if (m == null) {
            return null;
        }
        Member member = new Member();
        member.fill(m);
        return member;
    }

    private void fill(kd.epm.eb.common.cache.impl.Member m) {
        this.id = m.getId();
        this.number = m.getNumber();
        this.name = m.getName();
        this.longNumber = m.getLongNumber();
        // Only cached members carry a show number and dataset id; members read from rows leave
        // both null.
        this.showNumber = m.getShowNumber();
        this.parentId = m.getParentId();
        this.level = m.getLevel();
        this.leaf = m.isLeaf();
        this.aggType = m.getAggType();
        this.datasetId = m.getDatasetId();
        this.object = m;
    }

    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member m) {
        return loadFromCacheMember(m);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getShowNumber() {
        // Falls back to the number when no show number was set, so members read from rows show
        // their plain number.
        return showNumber == null ? number : showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getAggType() {
        return aggType;
    }

    /** Whether the member is added into its parent: every sign but skip ("~"). */
    public boolean hasAgg() {
        // A null aggregation type counts as aggregating; only an exact "~" turns it off.
        return aggType == null || !"~".equals(aggType);
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getScope() {
        // Reads the same field as getRange, so the scope and range accessors are interchangeable.
        return range;
    }

    public void setScope(int scope) {
        this.range = scope;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isProperty() {
        return property;
    }

    public void setIsProperty(boolean property) {
        this.property = property;
    }

    /** The object the member was read from (a stored row or a cached member). */
    public Object getObject() {
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Member)) {
            return false;
        }
        Member m = (Member) o;
        // Members match on number and dimension, and the dimension in turn compares only its
        // number, so same-numbered members under same-numbered dimensions of different models are
        // equal.
        return Objects.equals(number, m.number) && Objects.equals(dimension, m.dimension);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals; changing number or dimension after a member enters
        // a set or map key would make it unreachable there.
        return Objects.hash(number, dimension);
    }

    @Override
    public String toString() {
        return number;
    }
}
