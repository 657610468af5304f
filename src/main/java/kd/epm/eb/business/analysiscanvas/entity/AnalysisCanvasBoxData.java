/*
 * Plain holder for one component data row of eb_analysiscanvas_data. A null id marks a model that
 * is not yet stored: AnalysisCanvasBoxDataService.save assigns it a new global id, while a model
 * that has an id overwrites that row.
 */
package kd.epm.eb.business.analysiscanvas.entity;

/**
 * 沙盘中一个组件的数据：画布、沙盘、组件 id 与组件保存的 JSON 文本。
 */
public class AnalysisCanvasBoxData {

    private Long id;

    private Long canvasId;

    private Long boxId;

    private String itemId;

    private String data;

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

    public Long getBoxId() {
        return boxId;
    }

    public void setBoxId(Long boxId) {
        this.boxId = boxId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
