// Stand-in for the host platform's multidimensional store: one in-memory cube per cube name.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cube: cells keyed by one member per dimension, each holding a value per measure;
 * plus the members each dimension was given by metadata commands. Names compare without case.
 */
public class OlapCube {

    private static final Map<String, OlapCube> CUBES = new ConcurrentHashMap<>();

    private final String name;
    /** cell key (dimension to member, lower-cased and sorted) to the cell */
    private final Map<String, Cell> cells = new LinkedHashMap<>();
    /** dimension (lower-cased) to its members (lower-cased) */
    private final Map<String, Map<String, MemberMetadataItem>> members = new LinkedHashMap<>();
    /** dimension (lower-cased) to its name as first given, for dimensions declared or written */
    private final Map<String, String> dimensionNames = new LinkedHashMap<>();
    private final OlapProperties properties = new OlapProperties();

    private OlapCube(String name) {
        this.name = name;
    }

    public static OlapCube get(String name) {
        if (name == null) {
            throw new OlapServerRuntimeException("no cube named");
        }
        return CUBES.computeIfAbsent(lower(name), k -> new OlapCube(name));
    }

    public static boolean exists(String name) {
        return name != null && CUBES.containsKey(lower(name));
    }

    /** Drops a cube and all its cells. */
    public static void drop(String name) {
        if (name != null) {
            CUBES.remove(lower(name));
        }
    }

    public String getName() {
        return name;
    }

    public OlapProperties getProperties() {
        return properties;
    }

    static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static final class Cell {
        final Map<String, String> members = new LinkedHashMap<>();
        final Map<String, Object> values = new HashMap<>();
    }

    private static String key(Map<String, String> members) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : members.entrySet()) {
            sorted.put(lower(e.getKey()), lower(e.getValue()));
        }
        return sorted.toString();
    }

    public synchronized int getCellCount() {
        return cells.size();
    }

    /** Writes one cell; with increment the value is added to the value held. */
    public synchronized void save(Map<String, String> cellMembers, String measure, Object value, boolean increment) {
        String k = key(cellMembers);
        Cell cell = cells.get(k);
        if (cell == null) {
            cell = new Cell();
            for (Map.Entry<String, String> e : cellMembers.entrySet()) {
                cell.members.put(lower(e.getKey()), e.getValue());
                dimensionNames.putIfAbsent(lower(e.getKey()), e.getKey());
            }
            cells.put(k, cell);
        }
        String m = lower(measure);
        Object v = value;
        if (increment) {
            v = add(cell.values.get(m), value);
        }
        if (v == null) {
            cell.values.remove(m);
            if (cell.values.isEmpty()) {
                cells.remove(k);
            }
        } else {
            cell.values.put(m, v);
        }
    }

    static Object add(Object a, Object b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        if (x == null || y == null) {
            return b;
        }
        return x.add(y);
    }

    static BigDecimal toDecimal(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Set<String>> filterSets(List<DimensionFilterItem> filter) {
        Map<String, Set<String>> out = new HashMap<>();
        if (filter == null) {
            return out;
        }
        for (DimensionFilterItem item : filter) {
            Set<String> set = new HashSet<>();
            for (String v : item.getValues()) {
                set.add(lower(v));
            }
            Set<String> old = out.get(lower(item.getName()));
            if (old != null) {
                set.retainAll(old);
            }
            out.put(lower(item.getName()), set);
        }
        return out;
    }

    private static boolean matches(Cell cell, Map<String, Set<String>> filters) {
        for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
            String member = cell.members.get(f.getKey());
            if (member == null || !f.getValue().contains(lower(member))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows of the cells in the filter, grouped by the dimensions asked for (values of cells that
     * differ only in other dimensions are summed). Each row is the measures, then the members.
     */
    public synchronized List<Object[]> select(List<String> dimensions, List<String> measures,
                                              List<DimensionFilterItem> filter, boolean excludeNull) {
        Map<String, Set<String>> filters = filterSets(filter);
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        int mc = measures.size();
        for (Cell cell : cells.values()) {
            if (!matches(cell, filters)) {
                continue;
            }
            List<String> groupKey = new ArrayList<>(dimensions.size());
            List<String> lowerKey = new ArrayList<>(dimensions.size());
            for (String d : dimensions) {
                String m = cell.members.get(lower(d));
                groupKey.add(m);
                lowerKey.add(lower(m));
            }
            Object[] row = groups.get(lowerKey);
            if (row == null) {
                row = new Object[mc + dimensions.size()];
                for (int i = 0; i < groupKey.size(); i++) {
                    row[mc + i] = groupKey.get(i);
                }
                groups.put(lowerKey, row);
            }
            for (int i = 0; i < mc; i++) {
                row[i] = add(row[i], cell.values.get(lower(measures.get(i))));
            }
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (Object[] row : groups.values()) {
            if (excludeNull) {
                boolean allNull = true;
                for (int i = 0; i < mc; i++) {
                    if (row[i] != null) {
                        allNull = false;
                        break;
                    }
                }
                if (allNull) {
                    continue;
                }
            }
            out.add(row);
        }
        return out;
    }

    /** Clears the cells in the filter; gives how many were cleared. */
    public synchronized int delete(List<DimensionFilterItem> filter) {
        Map<String, Set<String>> filters = filterSets(filter);
        int n = 0;
        java.util.Iterator<Map.Entry<String, Cell>> it = cells.entrySet().iterator();
        while (it.hasNext()) {
            if (matches(it.next().getValue(), filters)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    /** Members of every cell in the filter, each cell as dimension (lower-cased) to member. */
    public synchronized List<Map<String, String>> cellMembers(List<DimensionFilterItem> filter) {
        Map<String, Set<String>> filters = filterSets(filter);
        List<Map<String, String>> out = new ArrayList<>();
        for (Cell cell : cells.values()) {
            if (matches(cell, filters)) {
                out.add(new LinkedHashMap<>(cell.members));
            }
        }
        return out;
    }

    /** The value of one cell's measure, or null. */
    public synchronized Object value(Map<String, String> cellMembers, String measure) {
        Cell cell = cells.get(key(cellMembers));
        return cell == null ? null : cell.values.get(lower(measure));
    }

    public synchronized void putMember(String dimension, MemberMetadataItem item) {
        dimensionNames.putIfAbsent(lower(dimension), dimension);
        members.computeIfAbsent(lower(dimension), k -> new LinkedHashMap<>()).put(lower(item.getName()), item);
    }

    public synchronized boolean removeMember(String dimension, String member) {
        Map<String, MemberMetadataItem> dim = members.get(lower(dimension));
        return dim != null && dim.remove(lower(member)) != null;
    }

    public synchronized MemberMetadataItem getMember(String dimension, String member) {
        Map<String, MemberMetadataItem> dim = members.get(lower(dimension));
        return dim == null ? null : dim.get(lower(member));
    }

    /** The members a dimension was given, in the order they were created. */
    public synchronized List<MemberMetadataItem> getMembers(String dimension) {
        Map<String, MemberMetadataItem> dim = members.get(lower(dimension));
        return dim == null ? new ArrayList<MemberMetadataItem>() : new ArrayList<>(dim.values());
    }

    public synchronized void addDimension(String dimension) {
        dimensionNames.putIfAbsent(lower(dimension), dimension);
        members.computeIfAbsent(lower(dimension), k -> new LinkedHashMap<>());
    }

    public synchronized boolean removeDimension(String dimension) {
        boolean known = dimensionNames.remove(lower(dimension)) != null;
        return members.remove(lower(dimension)) != null || known;
    }

    /** The dimensions declared on the cube or written in its cells, by the names first given. */
    public synchronized List<String> getDimensionNames() {
        return new ArrayList<>(dimensionNames.values());
    }
}
