// Stand-in for the host platform's type kd.bos.algo.JoinDataSet: a join of two row sets on equal fields, made by finish().
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    JoinDataSet select(String[] leftFields);

    DataSet finish();
}
