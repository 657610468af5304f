package kd.epm.eb.common.shrek.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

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

    /** The cube of a dataset: one cube per dataset, named by its id. */
    public static String getCubeNumber(Dataset dataset) {
        return "eb_cube_" + dataset.getId();
    }

    /** The name of the sandbox with the given sequence. */
    public static String getSandboxName(int seq) {
        return "sandbox" + seq;
    }

    /** Closes each closeable given; a failure is logged and the rest are still closed. */
    public static void close(Object[] resources) {
        if (resources == null) {
            return;
        }
        for (Object r : resources) {
            if (r instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) r).close();
                } catch (Exception e) {
                    log.error("close " + r + " failed", e);
                }
            }
        }
    }
}
