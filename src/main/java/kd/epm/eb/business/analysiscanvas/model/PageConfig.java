/*
 * Page-level settings; agg is held as text, not as a number or flag.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 画布页面设置；agg 为 "1" 时下钻跳过聚合方式为“忽略”的成员。
 */
public class PageConfig {

    private String agg;

    public String getAgg() {
        return agg;
    }

    public void setAgg(String agg) {
        this.agg = agg;
    }
}
