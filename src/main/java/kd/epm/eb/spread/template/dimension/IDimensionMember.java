package kd.epm.eb.spread.template.dimension;

import kd.epm.eb.spread.template.IBaseEntry;

/**
 * A member as a template names it: with its scope (the member only, its children, ...; see
 * RangeEnum) and its type (member, property or variable).
 */
public interface IDimensionMember extends IBaseEntry {

    void setId(Long id);

    void setNumber(String number);

    void setName(String name);

    /**
     * DefaultDimMember returns the plain number when no long number is set; its getShowNumber does
     * the same.
     */
    String getLongNumber();

    String getShowNumber();

    int getScope();

    /**
     * What the entry is (RangeF7PropertyCataEnum index: member, property or variable).
     */
    Integer getType();
}
