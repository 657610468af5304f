// Stand-in for the host platform's type kd.bos.formula.excel.CompoundId.
package kd.bos.formula.excel;

import java.util.Map;

/** A name in a formula (a variable such as A12 or a.b), read from the variables. */
public class CompoundId implements Expr {

    private final String name;

    public CompoundId(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object eval(Map<String, Object> variables) {
        if (variables == null || !variables.containsKey(name)) {
            throw new FormulaException("unknown variable " + name);
        }
        return Literal.normalize(variables.get(name));
    }

    @Override
    public String toString() {
        return name;
    }
}
