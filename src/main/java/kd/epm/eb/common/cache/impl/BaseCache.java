/*
 * Holds the identity shared by cached dimensions, members and datasets: id, number, name, and a
 * sequence that AbstractTree sorts members by before linking them.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * What every cached item of a model has: id, number, name and its sequence.
 */
public class BaseCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Defaults to 0, so members without a stored sequence keep their input order after the stable
     * sort.
     */
    private int seq;

    public BaseCache() {
    }

    public BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        // Prints the class with its id and number, e.g. Member[12,A1].
        return getClass().getSimpleName() + "[" + id + "," + number + "]";
    }
}
