// Stand-in for the host platform's type kd.bos.entity.property.DateProp.
package kd.bos.entity.property;

import java.util.Date;

/** A date field. */
public class DateProp extends FieldProp {

    public DateProp() {
        setPropertyType(Date.class);
    }
}
