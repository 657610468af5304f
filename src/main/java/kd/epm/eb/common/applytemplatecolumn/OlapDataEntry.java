/*
 * Pairs a String-to-String map, dimMemMap, with one value of any type; both read null until set,
 * and the map is kept as passed, not copied.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.math.BigDecimal;
import java.util.Map;

public class OlapDataEntry {
    private Map<String,String> dimMemMap;
    private Object value;

    public Map<String,String> getDimMemMap() {
        return dimMemMap;
    }

    public void setDimMemMap(Map<String,String> dimMemMap) {
        this.dimMemMap = dimMemMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
