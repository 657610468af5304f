/*
 * Accumulates the parts of a cube select through chained calls: the cube number, ordered unique
 * select dimensions and measures, and one member filter per dimension. OlapServiceHelper.queryData
 * turns these into a SelectCommandInfo and names the result columns with the measures first, then
 * the select fields. toString renders a readable text of the collected query.
 */
package kd.epm.eb.ebBusiness.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects a cube query: the cube, the dimensions to select, the measures and a member filter per
 * dimension.
 */
public class SQLBuilder {

    /**
     * One dimension's filter: p1 is the dimension number, p2 the member numbers (String[]).
     */
    public static class Filter {
        /**
         * Typed as Object, so readers must cast p1 to String and p2 to String[].
         */
        public final Object p1;
        public final Object p2;

        public Filter(String dimension, String[] members) {
            this.p1 = dimension;
            this.p2 = members;
        }
    }

    private final String cubeNumber;

    private final List<String> selectFields = new ArrayList<>(16);

    private final List<String> measures = new ArrayList<>(2);

    private final Map<String, String[]> filters = new LinkedHashMap<>(16);

    public SQLBuilder(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    /**
     * Skips nulls and repeats while keeping first order, so adding {a, b} and then {b, c} gives
     * [a, b, c].
     */
    public SQLBuilder addSelectField(String[] fields) {
        if (fields != null) {
            for (String f : fields) {
                if (f != null && !selectFields.contains(f)) {
                    selectFields.add(f);
                }
            }
        }
        return this;
    }

    public SQLBuilder addMeasures(String[] names) {
        if (names != null) {
            for (String m : names) {
                if (m != null && !measures.contains(m)) {
                    measures.add(m);
                }
            }
        }
        return this;
    }

    /**
     * Sets the members a dimension is limited to; a later call for the same dimension replaces the
     * earlier one.
     */
    public SQLBuilder addFilter(String dimension, String[] members) {
        // A null member array is stored as empty, so values set through this method are never
        // null.
        filters.put(dimension, members == null ? new String[0] : members);
        return this;
    }

    public String[] getSelectField() {
        // Returns a fresh array on each call; changing it does not change the builder.
        return selectFields.toArray(new String[0]);
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    public List<Filter> getFilters() {
        List<Filter> list = new ArrayList<>(filters.size());
        for (Map.Entry<String, String[]> e : filters.entrySet()) {
            list.add(new Filter(e.getKey(), e.getValue()));
        }
        return list;
    }

    /**
     * Returns the live map, so changes made through it change the builder's filters.
     */
    public Map<String, String[]> getFilterMap() {
        return filters;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("select ").append(selectFields).append(measures).append(" from ").append(cubeNumber);
        for (Map.Entry<String, String[]> e : filters.entrySet()) {
            sb.append(' ').append(e.getKey()).append(" in ").append(java.util.Arrays.toString(e.getValue()));
        }
        return sb.toString();
    }
}
