package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating rows of a report area: the dimensions that float and the members of each row.
 */
public class FloatRows implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private int seq;
    /**
     * The setter can replace this list, while floatRows is final and only changed through
     * getFloatRows().
     */
    private List<String> floatDims = new ArrayList<>();
    private final List<FloatRow> floatRows = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    /**
     * One floating row: a member of each floating dimension, in order.
     */
    public static class FloatRow implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Item i belongs to floatDims item i. The two lengths are not compared here.
         */
        private final List<String> colItems;

        public FloatRow(List<String> colItems) {
            // Kept as given, so later changes to the list show in this row.
            this.colItems = colItems;
        }

        public List<String> getColItems() {
            return colItems;
        }
    }
}
