/*
 * Serializable IHeaderInfo holding a number, a type and the dimension it refers to, set one by one
 * through setters or all at once through the constructor.
 */
package kd.epm.eb.spread.template.headerarea;

import java.io.Serializable;

public class HeaderInfo implements IHeaderInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String type;

    private String refDimension;

    public HeaderInfo() {
    }

    /**
     * Arguments are stored as given, in the order number, type, refDimension; IHeaderInfo names
     * "Property" as one type value.
     */
    public HeaderInfo(String number, String type, String refDimension) {
        this.number = number;
        this.type = type;
        this.refDimension = refDimension;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getRefDimension() {
        return refDimension;
    }

    public void setRefDimension(String refDimension) {
        this.refDimension = refDimension;
    }
}
