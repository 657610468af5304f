// Stand-in for the host platform's type kd.bos.metadata.entity.commonfield.DateField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateProp;

/** A date field's design. */
public class DateField extends Field<DateProp> {

    @Override
    public String getType() {
        return "date";
    }
}
