package kd.epm.eb.common.shrek.controller;

import java.util.List;

import kd.epm.eb.common.olapdao.BgmdOlapReader;

/**
 * Rows read from a cube through the shrek helpers: the value first, then the member of each queried dimension.
 */
public class ShrekOlapReader extends BgmdOlapReader {

    /**
     * The rows are passed on as the query returned them; row[0] is the value.
     */
    public ShrekOlapReader(List<Object[]> rows) {
        super(rows);
    }
}
