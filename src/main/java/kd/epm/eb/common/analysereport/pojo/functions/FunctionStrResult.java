/*
 * A function value given as one text to show, null until set.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

public class FunctionStrResult extends FunctionResult {
    private String showStr;

    public String getShowStr() {
        return showStr;
    }

    public void setShowStr(String showStr) {
        this.showStr = showStr;
    }

}
