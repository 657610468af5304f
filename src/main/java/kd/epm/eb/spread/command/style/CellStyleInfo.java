/*
 * Holds three optional style properties, each null until set. It has plain accessors only and no
 * defaults or checks, so whatever the caller sets is what the style carries.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;

/**
 * A cell style: font colour (frc, e.g. "#0000FF"), background colour and vertical alignment.
 */
public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String frc;

    private String bgc;

    private VerticalAlignEnum va;

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public String getBgc() {
        return bgc;
    }

    public void setBgc(String bgc) {
        this.bgc = bgc;
    }

    public VerticalAlignEnum getVa() {
        return va;
    }

    public void setVa(VerticalAlignEnum va) {
        this.va = va;
    }
}
