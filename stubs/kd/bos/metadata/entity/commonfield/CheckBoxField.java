// Stand-in for the host platform's type kd.bos.metadata.entity.commonfield.CheckBoxField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BooleanProp;

/** A yes/no field's design. */
public class CheckBoxField extends Field<BooleanProp> {

    @Override
    public String getType() {
        return "checkbox";
    }
}
