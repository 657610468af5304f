/*
 * Pairs a SplitModel, which describes what to fetch, with the fetched value num, typed Object to
 * accept any query result.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 图表的一条序值：取数设置 splitModel 与取到的值 num。
 */
public class SplitConfig {

    private SplitModel splitModel;

    private Object num;

    public SplitModel getSplitModel() {
        return splitModel;
    }

    public void setSplitModel(SplitModel splitModel) {
        this.splitModel = splitModel;
    }

    public Object getNum() {
        return num;
    }

    public void setNum(Object num) {
        this.num = num;
    }
}
