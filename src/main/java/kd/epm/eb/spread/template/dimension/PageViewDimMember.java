/*
 * Serializable pair of a member number and its leaf flag, filled through setters or the
 * two-argument constructor. MultiAreaManager holds these as the values of its areaPageViewDims
 * map; toString yields the number.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * The member chosen on a page dimension of a report.
 */
public class PageViewDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    /**
     * Primitive, so false until set.
     */
    private boolean leaf;

    public PageViewDimMember() {
    }

    public PageViewDimMember(String number, boolean leaf) {
        this.number = number;
        this.leaf = leaf;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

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
