package kd.epm.eb.business.expr;

/**
 * The reader of a trial run of a formula, which has no data: every cell reads as empty, so only
 * the formula's structure and types are exercised.
 */
public class MockDataReader extends DataReader {

    public MockDataReader() {
        super();
    }

    @Override
    public Object read(Member[] members) {
        // Every cell reads as empty, whatever the coordinate.
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Always empty, even though no data was ever added.
        return true;
    }
}
