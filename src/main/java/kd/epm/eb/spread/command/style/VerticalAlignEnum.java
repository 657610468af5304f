/*
 * Each alignment carries an int code, from 0 for Top to 2 for Bottom, returned by getValue.
 */
package kd.epm.eb.spread.command.style;

/**
 * Vertical alignment of cell content.
 */
public enum VerticalAlignEnum {

    Top(0),

    Center(1),

    Bottom(2);

    private final int value;

    VerticalAlignEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
