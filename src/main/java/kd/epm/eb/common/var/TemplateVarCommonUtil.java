package kd.epm.eb.common.var;

/**
 * Telling report variables from members; the spread layer's utility decides.
 */
public class TemplateVarCommonUtil {

    private TemplateVarCommonUtil() {
    }

    /** Whether the member number of the dimension is a variable. */
    public static boolean checkIsVar(String memberNumber, String dimNumber) {
        // Delegates unchanged; this class adds no rule of its own.
        return kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil.checkIsVar(memberNumber, dimNumber);
    }
}
