package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/**
 * A column of an import sheet: its title and the tip shown on it.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String tip;

    /**
     * A null or empty tip means no comment is put on the column title.
     */
    public Header(String name, String tip) {
        this.name = name;
        this.tip = tip;
    }

    public String getName() {
        return name;
    }

    public String getTip() {
        return tip;
    }
}
