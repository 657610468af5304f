/*
 * Plain serializable implementation of IDimensionMember, with one field per property. Its only
 * logic lies in fallbacks: the show number and the long number each return the number while they
 * are unset. toString returns the number, so a printed member shows its number.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

public class DefaultDimMember implements IDimensionMember, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private String showNumber;

    private String longNumber;

    /**
     * Primitive int, so the scope is 0 until it is set.
     */
    private int scope;

    /**
     * Boxed, so the type stays null until it is set.
     */
    private Integer type;

    private boolean leaf;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getShowNumber() {
        // Falls back to number while showNumber is null, e.g. number "A1" with no show number
        // gives "A1".
        return showNumber == null ? number : showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    @Override
    public String getLongNumber() {
        // Same fallback as getShowNumber; setting longNumber back to null restores it.
        return longNumber == null ? number : longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    @Override
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * isLeaf is not part of IDimensionMember, so callers need this class to read it.
     */
    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    @Override
    public String toString() {
        return number;
    }
}
