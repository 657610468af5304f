/*
 * Immutable pair of a border colour string and a WordprocessingML border style, fixed in the
 * constructor and exposed only through getters.
 */
package kd.epm.eb.business.word;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;

public class BorderStyleInfo {
    /**边框色 */
    private final String color;
    /**边框样式 */
    private final STBorder.Enum type;

    public BorderStyleInfo(String color, STBorder.Enum type) {
        this.color = color;
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public STBorder.Enum getType() {
        return type;
    }
}
