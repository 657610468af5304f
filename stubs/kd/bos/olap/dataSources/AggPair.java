// Stand-in for the host platform's type kd.bos.olap.dataSources.AggPair.
package kd.bos.olap.dataSources;

import java.io.Serializable;

/** A member taking part in an aggregation, with its sign ("+", "-", "*", "/"; "~" ignores it). */
public class AggPair implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String member;
    private final String sign;

    public AggPair(String member, String sign) {
        this.member = member;
        this.sign = sign;
    }

    public String getMember() {
        return member;
    }

    public String getSign() {
        return sign;
    }

    @Override
    public String toString() {
        return sign + member;
    }
}
