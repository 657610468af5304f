package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The analysis sandbox a thread reads and writes: its cube, canvas and box, and the sandbox cube per dataset.
 */
public class AnalysisContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long analysisCubeId;
    private final Long analysisCanvasId;
    private final Long analysisBoxId;
    private final int seq;
    /**
     * Starts empty and sized for a few datasets. The setter replaces it, and the getter hands out
     * this same map, so a caller's puts change this context.
     */
    private Map<Long, String> analysisCubeMap = new HashMap<>(4);

    /**
     * The ids are boxed and may be null; seq is stored without any range check.
     */
    public AnalysisContext(Long analysisCubeId, Long analysisCanvasId, Long analysisBoxId, int seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    public int getSeq() {
        return seq;
    }

    /** Dataset id to the number of its sandbox cube. */
    public Map<Long, String> getAnalysisCubeMap() {
        return analysisCubeMap;
    }

    /**
     * A null map is stored as given, and getAnalysisCubeMap then returns null.
     */
    public void setAnalysisCubeMap(Map<Long, String> analysisCubeMap) {
        this.analysisCubeMap = analysisCubeMap;
    }
}
