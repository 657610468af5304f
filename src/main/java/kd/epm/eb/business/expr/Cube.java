package kd.epm.eb.business.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.olapdao.FixMember;

/**
 * The cube a rule is checked on: the dimensions whose members vary (with the iterator over the
 * combinations to check), the dimensions fixed to one member, and the member relations a
 * combination must keep.
 */
public class Cube {

    private List<Dimension> dimensionList = new ArrayList<>(16);
    private List<FixMember> fixMemberList = new ArrayList<>(8);
    private Map<String, String> fixMemberMap = new HashMap<>(8);
    /** dimension numbers (String[]) -> allowed member combinations joined with ":" */
    private Map<Object, Set<String>> relationMap;
    /**
     * False by default.
     */
    private Boolean cartesian = Boolean.FALSE;
    private CubeIterator iterator;

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    /**
     * The position of a dimension in the cube; -1 when it is not one of the cube's dimensions.
     */
    public int indexOf(String dimNumber) {
        // A linear scan; the first dimension with that number wins.
        for (int i = 0; i < dimensionList.size(); i++) {
            if (dimensionList.get(i).getNumber().equals(dimNumber)) {
                return i;
            }
        }
        return -1;
    }

    public List<FixMember> getFixMemberList() {
        return fixMemberList;
    }

    public void setFixMemberList(List<FixMember> fixMemberList) {
        this.fixMemberList = fixMemberList;
    }

    public Map<String, String> getFixMemberMap() {
        return fixMemberMap;
    }

    public void setFixMemberMap(Map<String, String> fixMemberMap) {
        this.fixMemberMap = fixMemberMap;
    }

    public Map<Object, Set<String>> getRelationMap() {
        return relationMap;
    }

    public void setRelationMap(Map<Object, Set<String>> relationMap) {
        this.relationMap = relationMap;
    }

    public Boolean getCartesian() {
        return cartesian;
    }

    public void setCartesian(Boolean cartesian) {
        this.cartesian = cartesian;
    }

    public CubeIterator getIterator() {
        return iterator;
    }

    public void setIterator(CubeIterator iterator) {
        this.iterator = iterator;
    }

    /**
     * Whether a full coordinate (dimension -> member) keeps every member relation; without
     * relations every coordinate does.
     */
    public boolean isRelated(Map<String, String> coordinate) {
        if (relationMap == null) {
            return true;
        }
        for (Map.Entry<Object, Set<String>> relation : relationMap.entrySet()) {
            if (!(relation.getKey() instanceof String[])) {
                continue;
            }
            // Example: dims {"Entity","Account"} and the coordinate Entity=E1, Account=A1 give
            // "E1:A1". That string must be in the allowed set.
            String[] dims = (String[]) relation.getKey();
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < dims.length; i++) {
                if (i > 0) {
                    key.append(':');
                }
                key.append(coordinate.get(dims[i]));
            }
            // One relation that does not hold rejects the whole coordinate.
            if (!relation.getValue().contains(key.toString())) {
                return false;
            }
        }
        return true;
    }
}
