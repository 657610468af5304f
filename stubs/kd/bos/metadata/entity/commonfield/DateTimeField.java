// Stand-in for the host platform's type kd.bos.metadata.entity.commonfield.DateTimeField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

/** A date-and-time field's design. */
public class DateTimeField extends Field<DateTimeProp> {

    @Override
    public String getType() {
        return "datetime";
    }
}
