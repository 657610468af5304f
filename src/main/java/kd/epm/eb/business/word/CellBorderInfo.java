/*
 * Mutable holder for the four side borders of a table cell, each a BorderStyleInfo. A side stays
 * null until its setter is called, so readers must treat null as no border information for that
 * side.
 */
package kd.epm.eb.business.word;

public class CellBorderInfo {
    /** 左边框信息*/
    private BorderStyleInfo leftB;
    /** 右边框信息*/
    private BorderStyleInfo rightB;
    /** 上边框信息*/
    private BorderStyleInfo topB;
    /** 下边框信息*/
    private BorderStyleInfo bottomB;
    public CellBorderInfo() {
    }

    public BorderStyleInfo getLeftB() {
        return leftB;
    }

    public void setLeftB(BorderStyleInfo leftB) {
        this.leftB = leftB;
    }

    public BorderStyleInfo getRightB() {
        return rightB;
    }

    public void setRightB(BorderStyleInfo rightB) {
        this.rightB = rightB;
    }

    public BorderStyleInfo getTopB() {
        return topB;
    }

    public void setTopB(BorderStyleInfo topB) {
        this.topB = topB;
    }

    public BorderStyleInfo getBottomB() {
        return bottomB;
    }

    public void setBottomB(BorderStyleInfo bottomB) {
        this.bottomB = bottomB;
    }
}
