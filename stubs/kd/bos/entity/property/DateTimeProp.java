// Stand-in for the host platform's type kd.bos.entity.property.DateTimeProp.
package kd.bos.entity.property;

/** A date-and-time field. */
public class DateTimeProp extends DateProp {
}
