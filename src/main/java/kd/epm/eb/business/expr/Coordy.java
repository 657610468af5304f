package kd.epm.eb.business.expr;

import java.util.List;

/**
 * Turns a coordinate of the cube (one member per dimension, in the cube's dimension order) into the
 * key its cell is kept under.
 */
public class Coordy {

    private final List<Dimension> dimensions;

    public Coordy(List<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    /**
     * The key of a coordinate, or null when it lacks a member of some dimension.
     */
    public String key(Member[] members) {
        // A coordinate with more or fewer members than the cube has dimensions gets no key.
        if (members == null || members.length != dimensions.size()) {
            return null;
        }
        // Members are keyed by index, not number. For example, indexes 0, 3 and 12 give "0:3:12".
        StringBuilder sb = new StringBuilder(members.length * 4);
        for (int i = 0; i < members.length; i++) {
            if (members[i] == null) {
                return null;
            }
            if (i > 0) {
                sb.append(':');
            }
            sb.append(members[i].getIndex());
        }
        return sb.toString();
    }
}
