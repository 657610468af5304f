// Stand-in for the host platform's type kd.bos.olap.dataSources.AggPair.
package kd.bos.olap.dataSources;

import java.io.Serializable;

/**
 * A member taking part in an aggregation, with its sign: "+" (or the caption of adding), "-" (or
 * the caption of subtracting: "减"), "~" (or "忽略") leaves it out.
 */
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

    /** Whether the member's value is taken away from the total. */
    public boolean isSubtract() {
        return "-".equals(sign) || "减".equals(sign) || "SUBSTRACT".equalsIgnoreCase(sign);
    }

    /** Whether the member is left out of the total. */
    public boolean isSkip() {
        return "~".equals(sign) || "忽略".equals(sign) || "SKIP".equalsIgnoreCase(sign);
    }

    @Override
    public String toString() {
        return sign + member;
    }
}
