/*
 * Holds one dimension's identity and storage settings, plus a list of members that callers append
 * to. It is filled either from a stored dimension row or from a cached dimension. Each static
 * loader returns null for null input and otherwise hands off to a private fill overload for its
 * source. The row path works out the system-dimension flag, while the cache path copies that flag
 * along with the mapped field. The member model and table getters fall back to a lookup by number
 * when no value was set, and equality rests on the number alone.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A dimension of a business model as the budget control uses it: number, short number and its members.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String memberModel;
    private String memberTable;
    private String fieldMapped;
    private boolean preset;
    private boolean sysDim;
    private Long modelId;
    private final List<Member> members = new ArrayList<>();

    public Dimension() {
    }

    public Dimension(String number) {
        this.number = number;
    }

    public Dimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /** A dimension from an epm_dimension object (id, number, name, shortnumber, membermodel, membertable, issysdimension). */
    public static Dimension loadFromDynamicobject(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Dimension d = new Dimension();
        d.fill(obj);
        return d;
    }

    private void fill(DynamicObject obj) {
        this.id = obj.getLong("id");
        this.number = obj.getString("number");
        this.name = obj.getString("name");
        this.shortNumber = obj.getString("shortnumber");
        this.memberModel = obj.getString("membermodel");
        this.memberTable = obj.getString("membertable");
        // A dimension counts as a system one when the row flags it or when SysDimensionEnum knows
        // its number; the number must already be set by the earlier line for this lookup to use
        // it.
        this.sysDim = obj.getBoolean("issysdimension") || SysDimensionEnum.getEnumByNumber(number) != null;
        // Rows carry no separate preset flag, so preset mirrors sysDim here, whereas the cache
        // path copies the two independently.
        this.preset = sysDim;
    }

    /** A dimension from a cached dimension. */
    public static Dimension loadFormCache(kd.epm.eb.common.cache.impl.Dimension dim) {
        if (dim == null) {
            return null;
        }
        Dimension d = new Dimension();
        d.fill(dim);
        return d;
    }

    private void fill(kd.epm.eb.common.cache.impl.Dimension dim) {
        this.id = dim.getId();
        this.number = dim.getNumber();
        this.name = dim.getName();
        this.shortNumber = dim.getShortNumber();
        this.memberModel = dim.getMemberModel();
        this.memberTable = dim.getMemberTable();
        this.preset = dim.isPreset();
        this.sysDim = dim.isSysDim();
        // Only the cache path fills fieldMapped; a dimension read from a row keeps it null until
        // setFieldMapped is called.
        this.fieldMapped = dim.getFieldMapped();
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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /**
     * Uses the short number, or the full number when there is none; for example, short number "E"
     * gives "ENone".
     */
    public String getNoneNumber() {
        return (shortNumber == null ? number : shortNumber) + "None";
    }

    public String getMemberModel() {
        // A null model falls back to the lookup by number, so a dimension built from only a number
        // still answers, and setMemberModel(null) brings that fallback back.
        return memberModel == null ? SysDimensionEnum.getMemberTreemodelByNumber(number) : memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public String getMemberTable() {
        return memberTable == null ? SysDimensionEnum.getMemberTableByNumber(number) : memberTable;
    }

    public void setMemberTable(String memberTable) {
        this.memberTable = memberTable;
    }

    /** The field of a bill that this dimension is mapped to. */
    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public boolean isSysDim() {
        return sysDim;
    }

    public void setSysDim(boolean sysDim) {
        this.sysDim = sysDim;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void add(Member member) {
        members.add(member);
    }

    /**
     * Returns the live list, so caller changes show in this dimension; add appends without
     * checking for duplicates.
     */
    public List<Member> getMembers() {
        return members;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dimension)) {
            return false;
        }
        // Id, name and model play no part; Member equality and hashing depend on this number-only
        // comparison.
        return java.util.Objects.equals(number, ((Dimension) o).number);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(number);
    }

    @Override
    public String toString() {
        return number;
    }
}
