package kd.epm.eb.common.analysereport.constants;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Shared constants of the analysis reports.
 */
public class ConstantKeys {
    /** the log of the analysis report execution */
    public static final Log commonLog = LogFactory.getLog("kd.epm.eb.analysereport");

    /**
     * Not instantiable; the class only holds shared constants.
     */
    private ConstantKeys() {
    }
}
