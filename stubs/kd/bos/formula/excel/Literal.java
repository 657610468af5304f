// Stand-in for the host platform's constant of a formula.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.Map;

/** A number, text or boolean written in a formula. */
public class Literal implements Expr {

    private final Object value;

    public Literal(Object value) {
        this.value = normalize(value);
    }

    static Object normalize(Object v) {
        if (v instanceof BigDecimal || v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    @Override
    public Object eval(Map<String, Object> variables) {
        return value;
    }

    @Override
    public String toString() {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
