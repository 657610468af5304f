// Stand-in for the host platform's type kd.bos.algo.DataSet: a row set read once from start to end (hasNext/next
// or iteration), and the operations that derive new row sets from it. Field expressions are SQL expressions over
// the field names.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** True when no row is left to read. */
    boolean isEmpty();

    /** A new row set with the rows not read yet; this one is left as it was. */
    DataSet copy();

    @Override
    void close();

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet select(String... fields);

    DataSet select(String fields);

    DataSet addField(String expression, String alias);

    DataSet addFields(String[] expressions, String[] aliases);

    DataSet removeFields(String... fields);

    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet top(int n);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    GroupbyDataSet groupBy(String[] fields);

    GroupbyDataSet groupBy();

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);
}
