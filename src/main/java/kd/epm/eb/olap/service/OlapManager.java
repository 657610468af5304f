package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * The module's cube access: reads and writes the cells of a dataset's cube (one cube per dataset,
 * one value measure) and of the analysis sandboxes laid over it.
 * <p>
 * A row read is {@code [value, member of dimension 1, member of dimension 2, ...]}.
 */
public class OlapManager {

    private static final Log log = LogFactory.getLog(OlapManager.class);

    /**
     * The rule functions that read the finance (ledger) side, which must run in their own pass.
     */
    private static final Set<String> FINANCE_FUNCTIONS = new java.util.HashSet<>(
            Arrays.asList("YearValue", "RecognitionP", "RecognitionSP", "RecognitionPC"));

    private static final OlapManager INSTANCE = new OlapManager();

    public static OlapManager getInstance() {
        return INSTANCE;
    }

    public static String getMeasure() {
        return FacTabFieldDefEnum.FIELD_MONEY.getField();
    }

    /**
     * The cube of a dataset; for no dataset, the cube of the model.
     */
    public String getCubeNumber(Long modelId, Long datasetId) {
        // 0 is treated like null, meaning no dataset.
        if (datasetId != null && datasetId != 0L) {
            Dataset dataset = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            if (dataset != null) {
                return ShrekOlapUtils.getCubeNumber(dataset);
            }
        }
        return ShrekOlapUtils.getCubeNumber(ModelCacheContext.getOrCreate(modelId).getModelobj());
    }

    /**
     * The cube holding a sandbox's changes over a dataset.
     */
    public String getSandboxCubeNumber(Long modelId, Long datasetId, String sandboxName) {
        // For example, cube "C1" and sandbox "s1" give "C1_s1".
        return getCubeNumber(modelId, datasetId) + "_" + sandboxName;
    }

    /**
     * The dimensions of a dataset in cube order; for no dataset, the model's.
     */
    public String[] getDimensionNums(Long modelId, Long datasetId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (datasetId != null && datasetId != 0L) {
            return modelCache.getDimensionNums(datasetId);
        }
        return modelCache.getDimensionNums();
    }

    /**
     * The sandbox cube the current analysis (from the options or the thread's context) writes to
     * and reads over, or null when working on base data.
     */
    private String sandboxCube(Long datasetId, Options options) {
        AnalysisContext ctx = null;
        // An analysis context in the options comes before the thread's own.
        if (options != null && options.getAnalysisContext() != null) {
            ctx = options.getAnalysisContext();
        }
        if (ctx == null) {
            ctx = OlapContext.getAnalysisContext();
        }
        if (ctx == null || ctx.getAnalysisCubeMap() == null) {
            return null;
        }
        // The sandbox is looked up by dataset id. A dataset missing from the map gives null, which
        // means base data.
        return ctx.getAnalysisCubeMap().get(datasetId);
    }

    // ------------------------------------------------------------------ read

    /**
     * Reads the detail rows of all dimensions: base cells, with the sandbox's cells laid over them
     * in analysis. Each row is [value, members in cube dimension order].
     */
    public List<Object[]> readDetail(Long modelId, Long datasetId, String[] dims, Map<String, ? extends Collection<String>> memberInfo,
                                     Options options) {
        String cube = getCubeNumber(modelId, datasetId);
        // Rows are keyed by their members and kept in first-read order. A sandbox row with the
        // same members replaces the base row in place, so the sandbox value wins.
        Map<String, Object[]> rows = new LinkedHashMap<>(64);
        readCube(cube, dims, memberInfo, rows);
        String sandbox = sandboxCube(datasetId, options);
        // A sandbox named the same as the base cube is not read a second time.
        if (sandbox != null && !sandbox.equals(cube)) {
            readCube(sandbox, dims, memberInfo, rows);
        }
        return new ArrayList<>(rows.values());
    }

    private void readCube(String cube, String[] dims, Map<String, ? extends Collection<String>> memberInfo, Map<String, Object[]> rows) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.setDimensions(Arrays.asList(dims));
        info.addMeasures(new String[]{getMeasure()});
        if (memberInfo != null) {
            for (String dim : dims) {
                Collection<String> members = memberInfo.get(dim);
                if (members != null) {
                    info.addFilter(dim, members.toArray(new String[0]));
                }
            }
        }
        info.setExcludeNull(Boolean.TRUE);
        for (Object[] row : OlapServiceHelper.query(cube, info)) {
            // The key skips index 0, so only the members identify a row and the value does not.
            rows.put(key(row, 1), row);
        }
    }

    private static String key(Object[] row, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < row.length; i++) {
            // The separator keeps keys apart: ["ab","c"] gives "ab!c!" and ["a","bc"] gives
            // "a!bc!". A null member is appended as "null".
            sb.append(row[i]).append('!');
        }
        return sb.toString();
    }

    /**
     * Rows of the selected dimensions only: detail rows that fall on the same selected members are
     * added up (text values: the last one read stands).
     */
    public List<Object[]> read(QueryRequest request, boolean excludeNull) {
        String[] dims = getDimensionNums(request.getModelId(), request.getDatasetId());
        List<Object[]> detail = readDetail(request.getModelId(), request.getDatasetId(), dims, request.getMemberInfo(),
                request.getOptions());
        List<String> select = request.getSelectDims();
        List<Object[]> result;
        // When all cube dimensions are selected in cube order, the detail rows are returned
        // without grouping.
        if (select == null || select.isEmpty() || select.equals(Arrays.asList(dims))) {
            result = detail;
        } else {
            int[] pos = new int[select.size()];
            List<String> all = Arrays.asList(dims);
            for (int i = 0; i < pos.length; i++) {
                // A selected dimension not in the cube gives -1. That column then stays null in
                // every row.
                pos[i] = all.indexOf(select.get(i));
            }
            Map<String, Object[]> grouped = new LinkedHashMap<>(64);
            for (Object[] row : detail) {
                Object[] out = new Object[pos.length + 1];
                for (int i = 0; i < pos.length; i++) {
                    // The offset of 1 is needed because index 0 of a row holds the value.
                    out[i + 1] = pos[i] < 0 ? null : row[pos[i] + 1];
                }
                String k = key(out, 1);
                Object[] prev = grouped.get(k);
                if (prev == null) {
                    out[0] = row[0];
                    grouped.put(k, out);
                } else {
                    // Later rows on the same selected members are merged into the first one
                    // through add.
                    prev[0] = add(prev[0], row[0]);
                }
            }
            result = new ArrayList<>(grouped.values());
        }
        if (excludeNull) {
            // This runs after grouping, so a group is dropped only when add left its value null,
            // which means every row in it was null.
            result.removeIf(r -> r[0] == null);
        }
        return result;
    }

    private static Object add(Object a, Object b) {
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        if (x == null || y == null) {
            // If either side is not a number, b is kept unless it is null. For example, add(5,
            // "x") gives "x" and add("x", null) gives "x".
            return b == null ? a : b;
        }
        return x.add(y);
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Going through the text gives a double its short decimal form, so 0.1d becomes 0.1
            // and not its binary expansion.
            return new BigDecimal(v.toString());
        }
        try {
            // The text is trimmed so " 12 " parses. Text that is not a number gives null instead
            // of throwing.
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public BgmdOlapReader queryReader(QueryRequest request) {
        return queryReader(request, null);
    }

    public BgmdOlapReader queryReader(QueryRequest request, OlapReadOption option) {
        // Null rows are left out unless the option says false explicitly.
        boolean excludeNull = option == null || option.getExcludeNull() == null || option.getExcludeNull();
        return new BgmdOlapReader(read(request, excludeNull));
    }

    /**
     * The cells of the request, one per selected member combination holding a value.
     */
    public List<BGCell> queryList(QueryRequest request) {
        List<String> select = request.getSelectDims();
        // Member map keys follow the selected dimensions, or all cube dimensions, in the same
        // column order that read uses.
        String[] dims = select == null || select.isEmpty()
                ? getDimensionNums(request.getModelId(), request.getDatasetId()) : select.toArray(new String[0]);
        List<Object[]> rows = read(request, true);
        List<BGCell> cells = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Map<String, String> memberMap = new LinkedHashMap<>(dims.length * 2);
            for (int i = 0; i < dims.length; i++) {
                // Members are kept as text, and a null member stays null.
                memberMap.put(dims[i], row[i + 1] == null ? null : row[i + 1].toString());
            }
            cells.add(new BGCell(memberMap, row[0]));
        }
        return cells;
    }

    // ------------------------------------------------------------------ write

    public void saveList(SaveRequest request) {
        saveList(request, null);
    }

    /**
     * Writes the request's cells to the dataset's cube (or the sandbox in analysis); with the
     * option's increment the values are added to the stored ones.
     */
    public void saveList(SaveRequest request, OlapWriteOption option) {
        if (request == null || request.getDatas() == null || request.getDatas().isEmpty()) {
            return;
        }
        boolean increment = option != null && option.isIncrement();
        String[] dims = getDimensionNums(request.getModelId(), request.getDatasetId());
        // A save takes its sandbox only from the thread's analysis context, since no options are
        // passed here.
        String cube = sandboxCube(request.getDatasetId(), null);
        if (cube == null) {
            cube = getCubeNumber(request.getModelId(), request.getDatasetId());
        }
        write(cube, dims, toRows(request.getDatas(), dims), increment);
    }

    static List<Object[]> toRows(List<BGCell> cells, String[] dims) {
        List<Object[]> rows = new ArrayList<>(cells.size());
        for (BGCell cell : cells) {
            Map<String, String> memberMap = cell.getMemberMap();
            Object[] row = new Object[dims.length + 1];
            row[0] = cell.getValue();
            for (int i = 0; i < dims.length; i++) {
                // A dimension missing from the member map gives null, which write refuses. Keys
                // that are not cube dimensions are ignored.
                row[i + 1] = memberMap.get(dims[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Writes rows [value, members...] to a cube; a row missing a member is refused.
     */
    public void write(String cube, String[] dims, List<Object[]> rows, boolean increment) {
        if (rows.isEmpty()) {
            return;
        }
        String measure = getMeasure();
        CellSet cells = new CellSet(dims, new String[]{measure});
        cells.setFromQuery(false);
        for (Object[] row : rows) {
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                // The exception is thrown before saveData is reached, so the whole batch is
                // refused and not only this row.
                if (row[i + 1] == null) {
                    throw new IllegalArgumentException("no member of dimension " + dims[i] + " for cube " + cube);
                }
                members[i] = row[i + 1].toString();
            }
            Object value = row[0];
            // An IKDValue is unwrapped so that the cube receives its plain value.
            if (value instanceof kd.epm.eb.olap.api.base.IKDValue) {
                value = ((kd.epm.eb.olap.api.base.IKDValue) value).getValue();
            }
            cells.set(members, measure, value);
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{measure});
        // The increment flag is set on the command and is also passed to saveData.
        info.setIncrement(increment);
        OlapServiceHelper.saveData(info, cells, cube, log.isInfoEnabled(), increment);
    }

    // ------------------------------------------------------------------ misc

    /**
     * Whether a rule calls one of the finance functions.
     */
    public boolean haveFinanceFun(RuleDto rule) {
        if (rule == null) {
            return false;
        }
        // Declared function types are checked first. After that the formula text is searched for
        // "@" plus the name, as in "@YearValue(".
        for (String type : rule.getFunctionTypes()) {
            if (FINANCE_FUNCTIONS.contains(type)) {
                return true;
            }
        }
        String formula = rule.getFormulaString();
        if (formula != null) {
            for (String f : FINANCE_FUNCTIONS) {
                if (formula.contains("@" + f)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empties a sandbox: every cell it holds is cleared.
     */
    public void dropSandbox(Long modelId, Long datasetId, String sandboxName) {
        String cube = getSandboxCubeNumber(modelId, datasetId, sandboxName);
        // A null filter clears the whole sandbox cube, and the number of cells removed is logged.
        int n = OlapServiceHelper.deleteData(cube, null);
        log.info("drop sandbox " + cube + " cells:" + n);
    }
}
