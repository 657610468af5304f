/*
 * Implements the cube service over OlapManager. query turns each query into a filtered detail
 * read, then groups the rows by the members of the selected dimensions and adds up numeric values,
 * giving one cell per group. save and saveByAdd share write and differ only in the increment flag
 * they pass to OlapManager.write. When the request names no dataset, write may spread the cells
 * over several per-dataset cubes.
 */
package kd.epm.eb.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;
import kd.epm.eb.olap.service.OlapManager;

/**
 * The cube service behind {@link IKDOlapRequest}s, working through {@link OlapManager}.
 */
public class OlapServiceCaller implements IOlapServiceCaller {

    /**
     * Runs each select of the request; a cell's members follow the select's dimensions (the
     * request's dimensions when the select names none). Cells of the dimensions not selected are
     * added up.
     */
    @Override
    public List<IKDCell> query(IKDOlapRequest request) {
        OlapManager olap = OlapManager.getInstance();
        List<IKDCell> cells = new ArrayList<>(64);
        for (OlapCommandInfo q : request.getOlapQueries()) {
            // A query's own dataset wins over the request's. The rows from readDetail hold the
            // value in slot 0 and the member of dims[i] in slot i+1.
            Long datasetId = q.getDatasetId() != null ? q.getDatasetId() : request.getDatasetId();
            String[] dims = q.getUseDimension() != null ? q.getUseDimension() : olap.getDimensionNums(request.getModelId(), datasetId);
            SelectCommandInfo info = q.getSelectCommandInfo();
            Map<String, Set<String>> filter = new LinkedHashMap<>(16);
            List<String> select = new ArrayList<>(dims.length);
            if (info != null) {
                if (info.getFilter() != null) {
                    for (DimensionFilterItem item : info.getFilter()) {
                        // Filter values become strings so numbers match member numbers; a
                        // dimension named by two filter items keeps only the last one.
                        Set<String> members = new HashSet<>(16);
                        for (Object v : item.getValues()) {
                            members.add(String.valueOf(v));
                        }
                        filter.put(item.getName(), members);
                    }
                }
                if (info.getDimensions() != null) {
                    select.addAll(info.getDimensions());
                }
            }
            // With no dimensions selected, every dimension is kept, so each distinct detail row
            // becomes its own cell.
            if (select.isEmpty()) {
                select.addAll(Arrays.asList(dims));
            }
            List<String> all = Arrays.asList(dims);
            Map<String, Object[]> grouped = new LinkedHashMap<>(64);
            for (Object[] row : olap.readDetail(request.getModelId(), datasetId, dims, filter, null)) {
                String[] members = new String[select.size()];
                for (int i = 0; i < members.length; i++) {
                    int pos = all.indexOf(select.get(i));
                    // A selected dimension missing from dims gets a null member, which String.join
                    // writes as "null" in the key.
                    members[i] = pos < 0 ? null : String.valueOf(row[pos + 1]);
                }
                // With select [Account, Period], the rows (10, A1, P1, E1) and (5, A1, P1, E2)
                // share the key "A1!P1" and merge into one cell of 15.
                String key = String.join("!", members);
                Object[] prev = grouped.get(key);
                if (prev == null) {
                    grouped.put(key, new Object[]{row[0], members});
                } else {
                    KDValue a = KDValue.valueOf(prev[0]);
                    KDValue b = KDValue.valueOf(row[0]);
                    // Numbers are added; if either side is not a number, the latest row's value
                    // replaces the running one.
                    prev[0] = a.isDecimal() && b.isDecimal() ? a.getDecimal().add(b.getDecimal()) : row[0];
                }
            }
            for (Object[] g : grouped.values()) {
                // The cell's members follow the select order, not the dataset's dimension order.
                cells.add(new KDCell(new KDCellMeta((String[]) g[1]), KDValue.valueOf(g[0])));
            }
        }
        return cells;
    }

    @Override
    public void save(IKDOlapRequest request) {
        write(request, false);
    }

    @Override
    public void saveByAdd(IKDOlapRequest request) {
        write(request, true);
    }

    /**
     * Writes the request's cells. Without a dataset, a budget-preparation model keeps each cell in
     * the cube of its account's dataset (where the readers look for it), on the dataset's
     * dimensions: a dimension the cells do not carry takes the member the readers filter it by
     * (ICNone for the internal company, else the dimension's own number); otherwise the model's cube.
     */
    private void write(IKDOlapRequest request, boolean increment) {
        // With no cells, this returns before touching OlapManager or the model cache.
        List<IKDCell> cells = request.getOlapData().getCells();
        if (cells == null || cells.isEmpty()) {
            return;
        }
        OlapManager olap = OlapManager.getInstance();
        String[] dims = request.getOlapData().getUseDimension() != null ? request.getOlapData().getUseDimension()
                : olap.getDimensionNums(request.getModelId(), request.getDatasetId());
        List<String> all = Arrays.asList(dims);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // The cells are split by the account's dataset only when no dataset is given, dims
        // contains Account and isModelByEB is false; otherwise every row goes to the one cube of
        // dims.
        int accountPos = all.indexOf(SysDimensionEnum.Account.getNumber());
        boolean byAccountDataset = IDUtils.isNull(request.getDatasetId()) && accountPos >= 0
                && !modelCache.getModelobj().isModelByEB();
        Map<Long, List<Object[]>> rowsByDataset = new LinkedHashMap<>(4);
        for (IKDCell cell : cells) {
            String[] members = cell.getMeta().getNumber();
            Long datasetId = request.getDatasetId();
            if (byAccountDataset && accountPos < members.length) {
                Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, members[accountPos]);
                // An unknown account, or one without a dataset, leaves datasetId null. Such rows
                // keep the dims layout and go to the cube that getCubeNumber gives for a null
                // dataset.
                datasetId = account == null || IDUtils.isNull(account.getDatasetId()) ? null : account.getDatasetId();
            }
            String[] target = byAccountDataset && datasetId != null ? modelCache.getDimensionNums(datasetId) : dims;
            Object[] row = new Object[target.length + 1];
            IKDValue value = cell.getValue();
            row[0] = value == null ? null : value.getValue();
            for (int i = 0; i < target.length; i++) {
                int pos = all.indexOf(target[i]);
                // A dimension found in dims but past the end of the cell's members leaves its slot
                // null rather than taking a default member.
                if (pos >= 0 && pos < members.length) {
                    row[i + 1] = members[pos];
                } else if (pos < 0) {
                    row[i + 1] = SysDimensionEnum.InternalCompany.getNumber().equals(target[i]) ? "ICNone" : target[i];
                }
            }
            // Rows are grouped by target dataset so that each cube gets one write call, in the
            // order the datasets first appear.
            rowsByDataset.computeIfAbsent(datasetId, k -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<Long, List<Object[]>> e : rowsByDataset.entrySet()) {
            // The layout is worked out from the key the same way as for the rows, so each row's
            // length matches the dimension array it is written with.
            String[] target = byAccountDataset && e.getKey() != null ? modelCache.getDimensionNums(e.getKey()) : dims;
            olap.write(olap.getCubeNumber(request.getModelId(), e.getKey()), target, e.getValue(), increment);
        }
    }
}
