/*
 * Groups the context and flags that a query or calculation carries: an analysis context, a
 * string-keyed map of view ids, and three booleans read through get-style getters.
 */
package kd.epm.eb.olap.service.request;

import java.util.HashMap;
import java.util.Map;
import kd.epm.eb.common.olapdao.AnalysisContext;

/**
 * How a query or calculation runs: on an analysis sandbox or the base data, with the algorithm's own aggregation, trusting the given cells, and with which dimension views.
 */
public class Options implements java.io.Serializable {

    /**
     * Null until set; nothing here ties it to useAnalysis, and each is set on its own.
     */
    private AnalysisContext analysisContext;
    private Map<String, Long> viewMap = new HashMap<>(8);

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    private boolean useAnalysis;

    /**
     * Starts true, so a fresh Options has the algorithm aggregation on, while the other two flags
     * start false.
     */
    private boolean useAlgoAgg = true;

    private boolean skipTrust;

    public boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public boolean getUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public boolean getSkipTrust() {
        return skipTrust;
    }

    public void setSkipTrust(boolean skipTrust) {
        this.skipTrust = skipTrust;
    }

    @Override
    public String toString() {
        // Prints the three flags only, not the context or the views.
        return "Options{useAnalysis=" + useAnalysis + ", useAlgoAgg=" + useAlgoAgg + ", skipTrust=" + skipTrust + "}";
    }

}
