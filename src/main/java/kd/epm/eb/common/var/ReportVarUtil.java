package kd.epm.eb.common.var;

import java.util.Map;

/**
 * Resolving report variables to members; the work is done by the spread layer's variable utility.
 */
public class ReportVarUtil {

    /**
     * Only static delegates; the private constructor stops instances.
     */
    private ReportVarUtil() {
    }

    /** The member a variable stands for with the given values; other members stay as they are. */
    public static String getRealDimByVar(Long modelId, String memberNumber, String dimNumber, Map<String, Map<String, String>> varValues) {
        // Passes every argument on unchanged, so null handling and results are the spread layer's.
        return kd.epm.eb.spread.utils.ReportVar.ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValues);
    }

    /** The member a variable stands for; a variable without value raises the message. */
    public static String transVarNumToRealNum(Long modelId, String dimNumber, String varNumber, Map<String, Map<String, String>> varValues, String msg) {
        // A variable without a value fails inside the delegate, with msg as the text of the error.
        return kd.epm.eb.spread.utils.ReportVar.ReportVarUtil.transVarNumToRealNum(modelId, dimNumber, varNumber, varValues, msg);
    }

    /** The member a variable stands for, or null when it has no value. */
    public static String getVarValueNoError(Long modelId, String varNumber, Map<String, String> varValues, String dimNumber) {
        return kd.epm.eb.spread.utils.ReportVar.ReportVarUtil.getVarValueNoError(modelId, varNumber, varValues, dimNumber);
    }
}
