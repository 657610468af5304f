/*
 * One member with its scope. scope is a primitive int, so an unset scope reads 0 rather than null.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 组件配置中的一个成员范围：成员编码 num 与范围 scope（RangeEnum 的 index）。
 */
public class MemberModel {

    private String num;

    private int scope;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
