package kd.epm.eb.common.applytemplatecolumn;

import java.math.BigDecimal;
import java.util.Map;

public class OlapDataEntry {
    private Map<String,String> dimMemMap;
    private BigDecimal value;

    public Map<String,String> getDimMemMap() {
        return dimMemMap;
    }

    public void setDimMemMap(Map<String,String> dimMemMap) {
        this.dimMemMap = dimMemMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

}
