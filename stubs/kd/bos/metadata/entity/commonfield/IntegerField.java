// Stand-in for the host platform's type kd.bos.metadata.entity.commonfield.IntegerField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

/** A whole-number field's design. */
public class IntegerField extends Field<IntegerProp> {

    @Override
    public String getType() {
        return "integer";
    }
}
