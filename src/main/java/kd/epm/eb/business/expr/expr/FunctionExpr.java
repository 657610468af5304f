/*
 * init prepares every parameter, then looks up an overload by the parameters' declared types to
 * predict the return type; calc looks up again, first computing any parameter whose type is still
 * All, and hands the parameter nodes to the overload. When no overload fits the types, findCalc
 * falls back to the first one with the same number of arguments. Display text and panels list the
 * parameters separated by commas.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * A function call: its name and parameters. Functions of the formula engine (AND, OR, NOTNULL...)
 * are computed here; member-set functions of rules are run by name elsewhere.
 */
public class FunctionExpr extends AbstractExpr {

    /** read by name through reflection by the member-set function runner */
    private String functionName;
    private List<IExpress> params = new ArrayList<>(4);
    private Type returnType = Type.All;

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public List<IExpress> getParams() {
        return params;
    }

    public void setParams(List<IExpress> params) {
        this.params = params;
    }

    /**
     * A null list gives an empty array; the array is new on each call, so changing it leaves
     * params untouched.
     */
    protected IExpress[] args() {
        return params == null ? new IExpress[0] : params.toArray(new IExpress[0]);
    }

    /**
     * With compute false only declared types are used; with compute true each parameter of type
     * All is computed on the evaluator returned by push() to learn its type, and the value is then
     * discarded.
     */
    protected Type[] argTypes(Evaluator evaluator, boolean compute) {
        IExpress[] args = args();
        Type[] types = new Type[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? Type.All : args[i].getReturnType();
            if (compute && types[i] == Type.All && args[i] != null) {
                types[i] = Type.of(args[i].calc(evaluator.push()));
            }
        }
        return types;
    }

    /**
     * Example: overloads (Number, Number) and then (String, String), called with (Boolean,
     * Number): if neither accepts these types, the first with two arguments, (Number, Number), is
     * returned. With no overload of matching count the result is null.
     */
    protected FunCalc findCalc(Evaluator evaluator, Type[] types) {
        FunCalcFactory factory = evaluator == null ? FunCalcFactory.getInstance() : evaluator.getFunCalcFactory();
        FunCalc calc = factory.getFunCalc(functionName, types);
        if (calc == null) {
            List<FunCalc> calcs = factory.getFunCalcs(functionName);
            for (FunCalc candidate : calcs) {
                if (candidate.getArgTypes().length == types.length) {
                    return candidate;
                }
            }
        }
        return calc;
    }

    @Override
    public void init(Evaluator evaluator) {
        super.init(evaluator);
        for (IExpress param : args()) {
            if (param != null) {
                param.init(evaluator);
            }
        }
        // When nothing is found, returnType keeps its earlier value, All on a first init.
        FunCalc calc = findCalc(evaluator, argTypes(evaluator, false));
        if (calc != null) {
            returnType = calc.getReturnType();
        }
    }

    @Override
    public Object calc(Evaluator evaluator) {
        FunCalc calc = findCalc(evaluator, argTypes(evaluator, true));
        // Reached only when the name has no overload with this many arguments.
        if (calc == null) {
            throw new KDBizException("unknown function " + functionName
                    + (getRuleNumber() == null ? "" : " (" + getRuleNumber() + ")"));
        }
        // Records the type of the overload used by the latest calc.
        returnType = calc.getReturnType();
        return calc.calc(evaluator, args());
    }

    @Override
    public Type getReturnType() {
        return returnType;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // A null name shows as an empty prefix and a null parameter as an empty slot, so F with
        // parameters null and x shows as "F(,x)".
        StringBuilder sb = new StringBuilder(functionName == null ? "" : functionName).append('(');
        IExpress[] args = args();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(args[i] == null ? "" : args[i].getShowString(evaluator));
        }
        return sb.append(')').toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        List<ExprPanel> panels = new ArrayList<>(8);
        panels.add(new ExprPanel(ExprPanelTypeEnum.Operator, functionName));
        panels.add(new ExprPanel(ExprPanelTypeEnum.Bracket, "("));
        IExpress[] args = args();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                panels.add(new ExprPanel(ExprPanelTypeEnum.Operator, ","));
            }
            if (args[i] != null) {
                panels.addAll(args[i].toPanel(environment));
            }
        }
        panels.add(new ExprPanel(ExprPanelTypeEnum.Bracket, ")"));
        return panels;
    }
}
