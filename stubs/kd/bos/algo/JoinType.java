// Stand-in for the host platform's type kd.bos.algo.JoinType: how two row sets are joined.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
