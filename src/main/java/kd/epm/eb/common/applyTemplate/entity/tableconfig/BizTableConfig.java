/*
 * Pairs a tab key with the DimFlexInfo that files the dimension settings of that tab; both are
 * null until set.
 */
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

public class BizTableConfig {
    private DimFlexInfo dimFlexInfo;
    private String tabKey;

    public DimFlexInfo getDimFlexInfo() {
        return dimFlexInfo;
    }

    public void setDimFlexInfo(DimFlexInfo dimFlexInfo) {
        this.dimFlexInfo = dimFlexInfo;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

}
