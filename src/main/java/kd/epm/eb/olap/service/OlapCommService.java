package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * Common cube services on top of {@link OlapManager}: reading cells, saving with the list of cells
 * that really changed, and running rules and saving what they give.
 */
public class OlapCommService {

    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    public List<BGCell> queryList(QueryRequest request) {
        return OlapManager.getInstance().queryList(request);
    }

    /**
     * Saves the cells and gives back those whose stored value changed (for an increment, the
     * cells with a non-zero amount), with the value now stored.
     */
    public List<BGCell> save(SaveRequest request, OlapWriteOption option) {
        List<BGCell> changed = new ArrayList<>(0);
        if (request == null || request.getDatas() == null || request.getDatas().isEmpty()) {
            return changed;
        }
        // The permission filter removes cells from the request itself. If none are left, nothing
        // is written and the empty list is returned.
        if (request.getValidPerm() || (option != null && option.isValidPerm())) {
            AlgoCalcUtils.filterPermWrite(request, ModelCacheContext.getOrCreate(request.getModelId()));
            if (request.getDatas().isEmpty()) {
                return changed;
            }
        }
        boolean increment = option != null && option.isIncrement();
        // Stored values are read before and after the write, over the same scope. This gives the
        // old and new value of each cell; the value reported is the one read after, which for an
        // increment is the new total.
        Map<String, Object> before = storedValues(request);
        OlapManager.getInstance().saveList(request, option);
        Map<String, Object> after = storedValues(request);
        // Only the first cell of each member combination counts. Later duplicates in the request
        // are skipped, so each cell is reported at most once.
        Set<String> seen = new HashSet<>(request.getDatas().size() * 2);
        for (BGCell cell : request.getDatas()) {
            String key = cellKey(cell.getMemberMap());
            if (!seen.add(key)) {
                continue;
            }
            Object old = before.get(key);
            Object now = after.get(key);
            // For an increment the old value is not compared. A cell counts as changed when the
            // amount it adds is non-zero, and a null amount counts as zero.
            boolean differs = increment ? !isZero(cell.getValue()) : !sameValue(old, now);
            if (differs) {
                changed.add(new BGCell(cell.getMemberMap(), now));
            }
        }
        return changed;
    }

    private static boolean isZero(Object v) {
        java.math.BigDecimal d = OlapManager.toDecimal(v);
        // A non-null value that is not a number is not zero.
        return v == null || (d != null && d.signum() == 0);
    }

    private static boolean sameValue(Object a, Object b) {
        java.math.BigDecimal x = OlapManager.toDecimal(a);
        java.math.BigDecimal y = OlapManager.toDecimal(b);
        if (x != null && y != null) {
            // compareTo ignores scale, so 1.0 and 1.00 count as the same value.
            return x.compareTo(y) == 0;
        }
        // When either side is not a number, the text is compared instead. Null matches only null.
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    /** A cell's members as text, the same whatever order its map was filled in. */
    private static String cellKey(Map<String, String> memberMap) {
        // The TreeMap sorts by dimension, so {B=y, A=x} and {A=x, B=y} both give "{A=x, B=y}".
        return new TreeMap<>(memberMap).toString();
    }

    /**
     * The values stored now for the request's cells, by member map.
     */
    private Map<String, Object> storedValues(SaveRequest request) {
        // The scope holds, for each dimension, the union of the members of all the cells. The
        // query can therefore return cells beyond the request's own; these are only looked up by
        // key and never reported.
        Map<String, Set<String>> scope = new HashMap<>(16);
        for (BGCell cell : request.getDatas()) {
            for (Map.Entry<String, String> e : cell.getMemberMap().entrySet()) {
                scope.computeIfAbsent(e.getKey(), k -> new HashSet<>(8)).add(e.getValue());
            }
        }
        QueryRequest query = new QueryRequest(request.getModelId(), request.getDatasetId(), scope);
        Map<String, Object> values = new HashMap<>(64);
        for (BGCell cell : OlapManager.getInstance().queryList(query)) {
            values.put(cellKey(cell.getMemberMap()), cell.getValue());
        }
        return values;
    }

    /**
     * Runs the request's rules over its scope, saves what they give and returns those cells.
     */
    public List<BGCell> calcAndSave(AlgoCalcRequest request) {
        List<BGCell> cells = RuleCalculator.calc(request);
        if (!cells.isEmpty()) {
            Long datasetId = request.getDatasetId();
            // A dataset id of null or 0 means none, and the first rule's dataset is used instead.
            if ((datasetId == null || datasetId == 0L) && !request.getRules().isEmpty()) {
                datasetId = request.getRules().get(0).getDataSetId();
            }
            SaveRequest save = new SaveRequest(request.getModelId(), datasetId, cells, request.getViewMap());
            OlapManager.getInstance().saveList(save);
        }
        return cells;
    }
}
