// Stand-in for the host platform's type kd.bos.entity.property.BooleanProp.
package kd.bos.entity.property;

/** A yes/no field. */
public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }
}
