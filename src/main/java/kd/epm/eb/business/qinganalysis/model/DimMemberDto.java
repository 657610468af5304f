package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;

/**
 * A member chosen for a field of a light-analysis data source, with its range (RangeEnum index as text).
 */
public class DimMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Tested with the dimension number by TemplateVarCommonUtil.checkIsVar; a variable's number
     * becomes the varnumber saved for the data source.
     */
    private String number;
    private String name;
    private String scope;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
