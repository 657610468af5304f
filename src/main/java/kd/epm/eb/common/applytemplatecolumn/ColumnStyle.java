/*
 * Visual settings for a column: a background color string, null if unset, and a hyperlink flag
 * that defaults to false.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class ColumnStyle {
    private String backColor;
    private boolean hyperlink;

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

}
