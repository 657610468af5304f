/*
 * Holds the subtotal settings of a template: a list of SubTotalConfig and a switch for showing
 * subtotals. The switch is primitive, so it is false until set and independent of the list.
 */
package kd.epm.eb.common.applyTemplate.entity.subtotal;

import java.util.List;

public class ApplyTemplateSubTotal {
    private List<SubTotalConfig> subTotalConfigs;
    private boolean showSubTotal;

    public List<SubTotalConfig> getSubTotalConfigs() {
        return subTotalConfigs;
    }

    public void setSubTotalConfigs(List<SubTotalConfig> subTotalConfigs) {
        this.subTotalConfigs = subTotalConfigs;
    }

    public boolean isShowSubTotal() {
        return showSubTotal;
    }

    public void setShowSubTotal(boolean showSubTotal) {
        this.showSubTotal = showSubTotal;
    }

}
