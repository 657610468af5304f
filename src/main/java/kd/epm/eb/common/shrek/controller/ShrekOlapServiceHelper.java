package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * Reads and writes the cubes of a model's datasets (one cube per dataset) and keeps their
 * dimensions and members declared.
 */
public final class ShrekOlapServiceHelper {

    /**
     * The only measure used here: it is added to reads that name none, and it is the single
     * measure of every save.
     */
    private static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    private ShrekOlapServiceHelper() {
    }

    /** Whether the model data is kept in the cubes (it always is here). */
    public static boolean isStartShrek() {
        // Fixed true, so branches that test it always take the cube path.
        return true;
    }

    /**
     * Changes the caller's command: the measure is added when none is set, and the cube is always
     * overwritten with this cube.
     */
    private static ShrekOlapReader read(String cube, SelectCommandInfo info, LogStats stats) {
        if (info.getMeasures() == null || info.getMeasures().isEmpty()) {
            info.addMeasures(new String[]{MEASURE});
        }
        info.setCube(cube);
        List<Object[]> rows = OlapServiceHelper.query(cube, info);
        // Stats are optional; without them nothing is logged.
        if (stats != null) {
            stats.add("query " + cube + " rows:" + rows.size());
        }
        return new ShrekOlapReader(rows);
    }

    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo info, LogStats stats) {
        return read(ShrekOlapUtils.getCubeNumber(dataset), info, stats);
    }

    /** Reads the cube of the model itself. */
    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo info, LogStats stats) {
        return read(ShrekOlapUtils.getCubeNumber(model), info, stats);
    }

    /** Reads the stored cells only (no member is computed on reading here, so as queryReader). */
    public static ShrekOlapReader queryReaderByExcludeDynamicCalc(Model model, Dataset dataset, SelectCommandInfo info,
            LogStats stats) {
        // Gives the same rows as queryReader(model, dataset, info, stats).
        return queryReader(model, dataset, info, stats);
    }

    /** A save to the dataset's cube that replaces the stored values. */
    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimensions, String idCodes) {
        // Cells are written only on close. Written values replace the stored ones.
        return new CubeSave(ShrekOlapUtils.getCubeNumber(dataset), dimensions, false, idCodes);
    }

    /** A save to the dataset's cube that adds to the stored values. */
    public static IShrekSave saveDataByIncrement(Model model, Dataset dataset, String[] dimensions, String idCodes) {
        // Cells are written only on close. Written values are added to the stored ones.
        return new CubeSave(ShrekOlapUtils.getCubeNumber(dataset), dimensions, true, idCodes);
    }

    /** A save to the model's cube that adds to the stored values. */
    public static IShrekSave saveDataByIncrement(Model model, String[] dimensions, String idCodes) {
        return new CubeSave(ShrekOlapUtils.getCubeNumber(model), dimensions, true, idCodes);
    }

    /** Clears the dataset's cells within the members (and of the metric, when one is given). */
    public static int deleteData(Long modelId, Long datasetId, Map<String, Set<String>> range, String metricNumber) {
        // When no dataset has this id, the model's cube is cleared within the range instead.
        Dataset dataset = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        String cube = dataset != null ? ShrekOlapUtils.getCubeNumber(dataset)
                : ShrekOlapUtils.getCubeNumber(ModelCacheContext.getOrCreate(modelId).getModelobj());
        // A new map, so adding the metric below leaves the caller's range as it was.
        Map<String, Collection<String>> filter = new HashMap<>();
        if (range != null) {
            filter.putAll(range);
        }
        // A null or empty metric number adds no metric filter. A given one replaces any metric
        // entry in the range.
        if (metricNumber != null && !metricNumber.isEmpty()) {
            filter.put(SysDimensionEnum.Metric.getNumber(), Arrays.asList(metricNumber));
        }
        return OlapServiceHelper.deleteData(cube, filter);
    }

    /**
     * Datasets of a model built by EB all map to the model's cube, so that one cube is dropped
     * once for each of them.
     */
    public static void dropCube(Model model, List<Dataset> datasets) {
        for (Dataset ds : datasets) {
            OlapCube.drop(ShrekOlapUtils.getCubeNumber(ds));
        }
    }

    /** Makes the dataset's cube with the dimensions of the dataset and declares their members. */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCache, ShrekConfig config) {
        OlapCube cube = OlapCube.get(ShrekOlapUtils.getCubeNumber(dataset));
        for (kd.epm.eb.common.cache.impl.Dimension dim : modelCache.getDimensionList(dataset.getId())) {
            cube.addDimension(dim.getNumber());
            declare(cube, dim.getNumber(), dim.getAllMembers(), config);
        }
    }

    private static void declare(OlapCube cube, String dimension, List<Member> members, ShrekConfig config) {
        for (Member m : members) {
            MemberMetadataItem item = new MemberMetadataItem(m.getNumber());
            // Leaves, and every member when there is no config, get no storage type here.
            if (config != null && !m.isLeaf()) {
                item.setStorageType(config.getDefaultStorageType());
            }
            cube.putMember(dimension, item);
        }
    }

    /** Declares the members in the dimension of the datasets' cubes. */
    public static void addCubeMembers(Model model, List<Dataset> datasets, String dimension, List<Member> members,
            ShrekConfig config) {
        for (Dataset ds : datasets) {
            declare(OlapCube.get(ShrekOlapUtils.getCubeNumber(ds)), dimension, members, config);
        }
    }

    /** Declares the dimension's members in the datasets' cubes again: the given ones, or all of the dimension. */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimension, List<Member> members,
            ShrekConfig config) {
        // Null means every member of the dimension. An empty list, or a dimension unknown to the
        // cache, declares nothing.
        List<Member> list = members;
        if (list == null) {
            kd.epm.eb.common.cache.impl.Dimension dim = ModelCacheContext.getOrCreate(model.getId()).getDimension(dimension);
            list = dim == null ? new ArrayList<>() : dim.getAllMembers();
        }
        addCubeMembers(model, datasets, dimension, list, config);
    }

    /** The members (of those asked) of the dimension that hold data in any of the datasets' cubes. */
    public static Set<String> getExistDataMember(Model model, List<Dataset> datasets, String dimension, Set<String> members) {
        // Insertion order is kept, and a member found in several cubes is listed once.
        Set<String> exist = new LinkedHashSet<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Dataset ds : datasets) {
            String cube = ShrekOlapUtils.getCubeNumber(ds);
            // datasets sharing one cube (a model built by EB) are read once
            if (!seen.add(cube) || !OlapCube.exists(cube) || !OlapCube.get(cube).getDimensionNames().contains(dimension)) {
                continue;
            }
            SelectCommandInfo info = new SelectCommandInfo();
            info.setDimensions(Arrays.asList(dimension));
            info.addMeasures(new String[]{MEASURE});
            // Members must not be null. Only the asked members are read.
            info.addFilter(dimension, members.toArray(new String[0]));
            // Empty cells are left out, so every returned row is a member that holds data.
            info.setExcludeNull(Boolean.TRUE);
            for (Object[] row : OlapServiceHelper.query(cube, info)) {
                // row[0] is the value and row[1] is the member of the single queried dimension.
                if (row.length > 1 && row[1] != null) {
                    exist.add(row[1].toString());
                }
            }
        }
        return exist;
    }

    /**
     * Collects cells and writes them to a cube when closed.
     */
    private static final class CubeSave implements IShrekSave {

        private final String cube;
        private final String[] dimensions;
        private final boolean increment;
        private final String idCodes;
        private final CellSet cells;

        CubeSave(String cube, String[] dimensions, boolean increment, String idCodes) {
            this.cube = cube;
            this.dimensions = dimensions;
            this.increment = increment;
            this.idCodes = idCodes;
            // One column for each dimension in the given order, plus the single measure.
            this.cells = new CellSet(dimensions, new String[]{MEASURE});
            this.cells.setFromQuery(false);
        }

        @Override
        public void add(String[] members, Object value) {
            // in an incremental save a second row for one cell adds to the first
            Object old = increment ? cells.get(members, MEASURE) : null;
            cells.set(members, MEASURE, old == null || value == null ? value
                    : new BigDecimal(old.toString()).add(new BigDecimal(value.toString())));
        }

        @Override
        public void close() {
            SaveCommandInfo info = new SaveCommandInfo();
            info.setDimensions(dimensions);
            info.setMeasures(new String[]{MEASURE});
            // The increment flag goes both on the command and to saveData.
            info.setIncrement(increment);
            // With null idCodes the command carries no trace code.
            ShrekIdCodeUtils.setTraceInfo(info, idCodes);
            OlapServiceHelper.saveData(info, cells, cube, false, increment);
        }
    }
}
