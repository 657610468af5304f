package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;

/**
 * Cube reads over all datasets of a budgeting model.
 */
public final class EbShrekOlapServiceHelper {

    private EbShrekOlapServiceHelper() {
    }

    /** The members (of those asked) of the dimension that hold data in any dataset of the model or in the model's own cube. */
    public static Set<String> getExistDataMember(Model model, String dimension, Set<String> members) {
        // A new list, so adding the whole-model dataset below leaves the list from getAllDatasets
        // as it was.
        List<Dataset> datasets = new ArrayList<>(DatasetServiceHelper.getAllDatasets(model.getId()));
        // A dataset whose id is the model's id resolves to the model's own cube in getCubeNumber.
        // If the datasets already share that cube, it is still read only once.
        Dataset whole = new Dataset(model.getId(), model.getNumber());
        whole.setModelId(model.getId());
        datasets.add(whole);
        return ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimension, members);
    }

    /** Whether any of the members of the dimension holds data in the model. */
    public static boolean existCubeData(Model model, String dimension, Set<String> members) {
        // True as soon as one asked member holds data in any of the cubes.
        return !getExistDataMember(model, dimension, members).isEmpty();
    }

    public static ShrekOlapReader queryReader(Model model, SelectCommandInfo info, LogStats stats) {
        return ShrekOlapServiceHelper.queryReader(model, info, stats);
    }
}
