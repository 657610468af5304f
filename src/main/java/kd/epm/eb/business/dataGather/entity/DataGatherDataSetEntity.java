package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * A summed gather row: the model dimension members as a serialized map and the value.
 */
public class DataGatherDataSetEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ebdim;
    /**
     * Typed as Object, but DataGatherSum always stores a non-null BigDecimal here.
     */
    private Object value;

    public String getEbdim() {
        return ebdim;
    }

    public void setEbdim(String ebdim) {
        this.ebdim = ebdim;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
