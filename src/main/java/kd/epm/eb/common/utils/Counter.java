package kd.epm.eb.common.utils;

/**
 * A count that lambdas can add to.
 */
public class Counter {

    /**
     * Lambdas cannot assign captured locals, so they add to this field instead.
     */
    private int size;

    public void addOne() {
        size++;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
