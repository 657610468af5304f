/*
 * Wraps one int that starts at 0 unless a value is given; add changes it by n, which may be
 * negative, and returns the updated value, and overflow wraps as int arithmetic does.
 */
package kd.epm.eb.common.applybill;

/**
 * A counter that lambdas can change.
 */
public class Count {
    private int count;

    public Count() {
    }

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int add(int n) {
        count += n;
        return count;
    }

    public int addOne() {
        return add(1);
    }
}
