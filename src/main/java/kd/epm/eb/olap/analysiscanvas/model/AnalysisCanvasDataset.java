/*
 * A serializable record linking a canvas, box, dataset and model to a generated cube id, a
 * sequence number and the cube number built from them. AnalysisCanvasDatasetService keys these
 * records by box id and dataset id.
 */
package kd.epm.eb.olap.analysiscanvas.model;

import java.io.Serializable;

/**
 * The sandbox of one analysis box over one dataset: the cube holding the box's changes.
 */
public class AnalysisCanvasDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long analysisCubeId;

    private Long canvasId;

    private Long boxId;

    /**
     * This is a primitive long, unlike the other ids, so an unset dataset reads as 0 and is never
     * null; it is half of the store key.
     */
    private long dataset;

    private Long modelId;

    /**
     * The sequence number gives the sandbox name through ShrekOlapUtils.getSandboxName, so the
     * drop calls in AnalysisCubeService reach the same sandbox again.
     */
    private int seq;

    private String analysisCubeNum;

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public void setAnalysisCubeId(Long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getBoxId() {
        return boxId;
    }

    public void setBoxId(Long boxId) {
        this.boxId = boxId;
    }

    public long getDataset() {
        return dataset;
    }

    public void setDataset(long dataset) {
        this.dataset = dataset;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public void setAnalysisCubeNum(String analysisCubeNum) {
        this.analysisCubeNum = analysisCubeNum;
    }

    @Override
    public String toString() {
        return "AnalysisCanvasDataset{box=" + boxId + ", dataset=" + dataset + ", cube=" + analysisCubeNum + "}";
    }
}
