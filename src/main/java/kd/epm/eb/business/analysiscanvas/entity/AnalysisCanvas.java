/*
 * Plain holder for one canvas row as filled by AnalysisCanvasService.load: id, number, name, and
 * the item and page columns kept as unparsed text. It holds no logic, and each field stays null
 * until it is set.
 */
package kd.epm.eb.business.analysiscanvas.entity;

/**
 * 分析画布：编码、名称、组件列表（JSON 数组文本）与页面设置（JSON 文本）。
 */
public class AnalysisCanvas {

    private Long id;

    private String number;

    private String name;

    private String item;

    private String page;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }
}
