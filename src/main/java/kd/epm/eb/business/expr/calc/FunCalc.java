package kd.epm.eb.business.expr.calc;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * One overload of an operator or function: its name, its description, the type it gives, the
 * types of its arguments, and for each argument whether it is computed only when needed.
 */
public abstract class FunCalc {

    private final String name;
    private final String desc;
    private final Type returnType;
    private final Type[] argTypes;
    private final boolean[] lazyArgs;

    public FunCalc(String name, String desc, Type returnType, Type[] argTypes) {
        // A new boolean array is all false, so with this constructor every argument is computed
        // eagerly.
        this(name, desc, returnType, argTypes, new boolean[argTypes.length]);
    }

    public FunCalc(String name, String desc, Type returnType, Type[] argTypes, boolean[] lazyArgs) {
        this.name = name;
        this.desc = desc;
        this.returnType = returnType;
        // Both arrays are stored as given, and the getters return these same arrays.
        this.argTypes = argTypes;
        this.lazyArgs = lazyArgs;
    }

    public abstract Object calc(Evaluator evaluator, IExpress[] args);

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public Type getReturnType() {
        return returnType;
    }

    public Type[] getArgTypes() {
        return argTypes;
    }

    public boolean[] getLazyArgs() {
        return lazyArgs;
    }

    /**
     * Whether arguments of these types can be given to this overload.
     */
    public boolean accepts(Type[] types) {
        // The number of arguments must match exactly; there are no optional or variable arguments.
        if (types.length != argTypes.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A null type is checked as Type.All.
            Type type = types[i] == null ? Type.All : types[i];
            if (!type.fits(argTypes[i])) {
                return false;
            }
        }
        return true;
    }
}
