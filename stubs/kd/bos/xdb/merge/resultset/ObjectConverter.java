// Stand-in for the host platform's type kd.bos.xdb.merge.resultset.ObjectConverter.
package kd.bos.xdb.merge.resultset;

import java.math.BigDecimal;

/** Converts a value read from the database to the Java type asked for. */
public class ObjectConverter {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            return (T) value.toString();
        }
        if (type == Long.class) {
            return (T) (value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(new BigDecimal(text).longValue()));
        }
        if (type == Integer.class) {
            return (T) (value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(new BigDecimal(text).intValue()));
        }
        if (type == BigDecimal.class) {
            return (T) new BigDecimal(text);
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
