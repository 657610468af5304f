package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * A cell position: column x and row y, both counted from 0.
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are public and mutable; copy a point to keep its value fixed.
     */
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
