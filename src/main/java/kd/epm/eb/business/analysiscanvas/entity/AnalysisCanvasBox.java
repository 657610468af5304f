/*
 * Plain holder for one canvas box: its id, the canvas it belongs to, and its name, type, status
 * and sequence number. All members are simple getters and setters, so the object does no checking
 * of its own.
 */
package kd.epm.eb.business.analysiscanvas.entity;

/**
 * 分析画布沙盘：一行 eb_analysiscanvas_box 的数据（画布、名称、类型、状态、排序号）。
 */
public class AnalysisCanvasBox {

    private Long id;

    private Long canvasId;

    private String name;

    private String type;

    private String status;

    /**
     * Primitive int, so an unset sequence reads as 0 while every other field reads as null.
     */
    private int seq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
