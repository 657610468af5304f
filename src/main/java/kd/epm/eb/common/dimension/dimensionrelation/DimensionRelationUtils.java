package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * Multi-dimension relations: each enabled relation row (t_eb_multidimmemrelation with its members in
 * t_eb_multidimmemrel_d) is one combination of members, over the dimensions of its scheme, that may go
 * together.
 */
public class DimensionRelationUtils {

    /**
     * Prefix that keeps the dimension-set entries apart from the combination entries under the
     * same scheme id in one map.
     */
    private static final String DIMS = "dims:";

    private DimensionRelationUtils() {
    }

    /**
     * For every relation scheme: key "scheme id" to its allowed combinations ("dim=member;..." in dimension
     * order), and key "dims:scheme id" to the dimensions it relates.
     */
    public static Map<String, Set<String>> getRelationMap(Long modelId, Long bizModelId, List<Long> schemeIds) {
        Map<String, Set<String>> result = new HashMap<>(16);
        if (schemeIds == null || schemeIds.isEmpty()) {
            return result;
        }
        for (Long schemeId : schemeIds) {
            // One entry per relation row id. A TreeMap sorts dimensions by number, so a row's key
            // does not depend on the order the query returns its members.
            Map<Long, TreeMap<String, String>> rows = new HashMap<>(16);
            String sql = "select a.fid id, b.fdimension dimensionnumber, b.fmembernum membernum from t_eb_multidimmemrelation a, "
                    + "t_eb_multidimmemrel_d b where a.fid = b.fid and a.frelationid = ? and a.fmodelid = ? and a.fstatus = '1'";
            // Only enabled relation rows (fstatus '1') of this scheme and model are read.
            try (DataSet ds = DB.queryDataSet("queryDimRelationMap", DBRoute.of("epm"), sql, new Object[]{schemeId, modelId})) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    // If a row lists one dimension twice, the last member read wins.
                    rows.computeIfAbsent(row.getLong("id"), k -> new TreeMap<>()).put(row.getString("dimensionnumber"), row.getString("membernum"));
                }
            }
            Set<String> combos = new LinkedHashSet<>(16);
            Set<String> dims = new LinkedHashSet<>(8);
            for (TreeMap<String, String> combo : rows.values()) {
                // dims collects the dimensions of every row of the scheme.
                dims.addAll(combo.keySet());
                combos.add(key(combo));
            }
            // A scheme without rows still gets two entries, both empty sets, which isValidRelation
            // treats as no restriction.
            result.put(String.valueOf(schemeId), combos);
            result.put(DIMS + schemeId, dims);
        }
        return result;
    }

    /**
     * Whether the cell's members agree with every relation scheme: on the dimensions a scheme relates, the
     * cell's members must be one of its combinations. A scheme without combinations, or a cell lacking one of
     * its dimensions, does not restrict.
     */
    public static boolean isValidRelation(IModelCacheHelper cache, Long bizModelId, Long periodId, Map<String, String> cellMembers,
                                          Map<String, Set<String>> relationMap, List<Long> schemeIds) {
        // Without schemes, a relation map or cell members, every cell passes.
        if (schemeIds == null || relationMap == null || cellMembers == null) {
            return true;
        }
        for (Long schemeId : schemeIds) {
            Set<String> dims = relationMap.get(DIMS + schemeId);
            Set<String> combos = relationMap.get(String.valueOf(schemeId));
            if (dims == null || dims.isEmpty() || combos == null || combos.isEmpty()) {
                continue;
            }
            // Built in the same sorted order as getRelationMap. Example: dims {Entity, Account},
            // cell {Entity=E1, Account=A1} gives "Account=A1;Entity=E1;".
            TreeMap<String, String> combo = new TreeMap<>();
            boolean complete = true;
            for (String dim : dims) {
                String member = cellMembers.get(dim);
                // A cell missing one of the scheme's dimensions is not checked against that
                // scheme.
                if (member == null) {
                    complete = false;
                    break;
                }
                combo.put(dim, member);
            }
            if (complete && !combos.contains(key(combo))) {
                return false;
            }
        }
        return true;
    }

    private static String key(TreeMap<String, String> combo) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : combo.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
        }
        return sb.toString();
    }
}
