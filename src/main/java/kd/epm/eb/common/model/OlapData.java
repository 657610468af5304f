package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A value read from or written to the cube, with its members and a key built from them.
 */
public class OlapData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dataKey;
    private final String[] memberNums;
    private BigDecimal value;

    public OlapData(String dataKey, String[] memberNums, BigDecimal value) {
        this.dataKey = dataKey;
        // The array is kept, not copied, so later changes to it alter the key from calcMetaKey.
        this.memberNums = memberNums;
        this.value = value;
    }

    public String getDataKey() {
        return dataKey;
    }

    public String[] getMemberNums() {
        return memberNums;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /** The key of the members: the member numbers joined by "!". */
    public String calcMetaKey() {
        // {"A", "B", "C"} gives "A!B!C". A null array gives "", and a null element is joined as
        // "null".
        return memberNums == null ? "" : String.join("!", memberNums);
    }
}
