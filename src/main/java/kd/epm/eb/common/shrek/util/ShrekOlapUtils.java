package kd.epm.eb.common.shrek.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Cube names and closing of cube resources.
 */
public final class ShrekOlapUtils {

    private static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    private ShrekOlapUtils() {
    }

    /** The cube of a model. */
    public static String getCubeNumber(Model model) {
        return model.getCubeNumber();
    }

    /**
     * The cube of a dataset. A model built by EB keeps one cube for the whole model, and a dataset
     * standing for the whole model (its id is the model's id, as the API services make it) is that
     * model's cube; any other dataset has its own cube, named by its id.
     */
    public static String getCubeNumber(Dataset dataset) {
        Long id = dataset.getId();
        Long modelId = dataset.getModelId();
        // A dataset without a model id is looked up in eb_dataset. If it has no row there but an
        // epm_model row has this id, the id is taken as the model's own.
        if (IDUtils.isNull(modelId) && IDUtils.isNotNull(id)) {
            DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter[]{new QFilter("id", "=", id)});
            if (row != null) {
                modelId = IDUtils.toLong(row.get("model"));
            } else if (QueryServiceHelper.exists("epm_model", new QFilter[]{new QFilter("id", "=", id)})) {
                modelId = id;
            }
        }
        if (IDUtils.isNotNull(modelId)) {
            Model model = ModelCacheContext.getOrCreate(modelId).getModelobj();
            // For example: a model 100 built by EB gives its cube to dataset 7. If model 100 is
            // not built by EB, dataset 7 gets "eb_cube_7".
            if (modelId.equals(id) || model.isModelByEB()) {
                return getCubeNumber(model);
            }
        }
        // A null id gives "eb_cube_null".
        return "eb_cube_" + id;
    }

    /** The name of the sandbox with the given sequence. */
    public static String getSandboxName(int seq) {
        // For example, 3 gives "sandbox3".
        return "sandbox" + seq;
    }

    /** Closes each closeable given; a failure is logged and the rest are still closed. */
    public static void close(Object[] resources) {
        if (resources == null) {
            return;
        }
        for (Object r : resources) {
            // Nulls and objects that cannot be closed are skipped.
            if (r instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) r).close();
                } catch (Exception e) {
                    // The exception is caught so that the remaining resources are still closed.
                    // Errors are not caught.
                    log.error("close " + r + " failed", e);
                }
            }
        }
    }
}
