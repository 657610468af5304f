package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * Writes of whole cells to a dataset's cube.
 */
public final class ShrekExecuteServiceHelper {

    private ShrekExecuteServiceHelper() {
    }

    /** A save to the dataset's cube that replaces the stored values. */
    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimensions, String idCodes) {
        // Values replace the stored ones. Nothing is written until the returned save is closed.
        return ShrekOlapServiceHelper.saveData(model, dataset, dimensions, idCodes);
    }
}
