/*
 * One slider value with the same result fields as BizValue, but with the value named v; all fields
 * are boxed, so each reads null until set.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 滑块的一个取值：成员 num，查询值 v，单元格类型 ct，指标数据类型 dt，是否被修改 c，修改时间 t。
 */
public class VarRange {

    private String num;

    /**
     * Typed Object so it can carry whatever the query returned.
     */
    private Object v;

    private Integer ct;

    private String dt;

    private Boolean c;

    private Long t;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public Object getV() {
        return v;
    }

    public void setV(Object v) {
        this.v = v;
    }

    public Integer getCt() {
        return ct;
    }

    public void setCt(Integer ct) {
        this.ct = ct;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public Boolean getC() {
        return c;
    }

    public void setC(Boolean c) {
        this.c = c;
    }

    public Long getT() {
        return t;
    }

    public void setT(Long t) {
        this.t = t;
    }
}
