/*
 * Represents one cube cell as a map from dimension number to member number, plus an untyped value.
 * It builds a text key from the members in a dimension order the caller chooses. Both key methods
 * give the same text for dimensions with matching numbers.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * A cell of the cube: its member per dimension and its value.
 */
public class BGCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> memberMap;
    private Object value;

    public BGCell(Map<String, String> memberMap) {
        // A null map becomes an empty ordered one, so getMemberMap never returns null.
        this.memberMap = memberMap == null ? new LinkedHashMap<>() : memberMap;
    }

    public BGCell(Map<String, String> memberMap, Object value) {
        this(memberMap);
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /** The members of the dimensions, in the given order, joined by "!". */
    public String getKey(List<String> dimNumbers) {
        StringBuilder sb = new StringBuilder();
        for (String dim : dimNumbers) {
            if (sb.length() > 0) {
                sb.append('!');
            }
            // A dimension missing from the map appends "null"; for dimensions [A, B] and members
            // {A=a1, B=b1} the key is "a1!b1".
            sb.append(memberMap.get(dim));
        }
        return sb.toString();
    }

    /** As getKey, for dimensions. */
    public String getKey2(List<Dimension> dimensions) {
        StringBuilder sb = new StringBuilder();
        for (Dimension dim : dimensions) {
            if (sb.length() > 0) {
                sb.append('!');
            }
            // Looks up by the cached dimension's number, so the result matches getKey for the same
            // numbers in the same order.
            sb.append(memberMap.get(dim.getNumber()));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
