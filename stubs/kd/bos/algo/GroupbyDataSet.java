// Stand-in for the host platform's type kd.bos.algo.GroupbyDataSet: aggregates of a grouped row set, made by finish().
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String expression, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String expression, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String expression, String alias);

    GroupbyDataSet avg(String field);

    GroupbyDataSet avg(String expression, String alias);

    DataSet finish();
}
