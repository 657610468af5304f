// Stand-in for the host platform's type kd.bos.entity.property.IntegerProp.
package kd.bos.entity.property;

/** A whole-number field, with an optional value range such as "[0,100]". */
public class IntegerProp extends FieldProp {

    private String dataScope;

    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }
}
