package kd.epm.eb.common.olapdao;

/**
 * The cube context of the current thread: the analysis sandbox it works in and why it writes.
 */
public final class OlapContext {

    /**
     * Values are per thread. On pooled threads they outlive the task unless cleared, so pair each
     * set with a clear in a finally block.
     */
    private static final ThreadLocal<AnalysisContext> ANALYSIS = new ThreadLocal<>();
    private static final ThreadLocal<SaveDataContext> SAVE = new ThreadLocal<>();

    private OlapContext() {
    }

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS.get();
    }

    /**
     * Setting null leaves an entry in the thread; only clearAnalysisContext removes it.
     */
    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS.set(context);
    }

    public static void clearAnalysisContext() {
        ANALYSIS.remove();
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE.get();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE.set(context);
    }

    public static void clearSaveDataContext() {
        SAVE.remove();
    }
}
