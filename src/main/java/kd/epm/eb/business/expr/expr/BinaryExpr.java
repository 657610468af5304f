/*
 * Holds an operator and two operand nodes. init prepares both operands, then looks up an overload
 * by their declared types only to predict a return type; calc looks it up again with the types it
 * can learn, computing an operand whose declared type is All. The chosen overload receives the
 * operand nodes themselves, not the values computed here. Display text and panels wrap a nested
 * binary operand in brackets.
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
import kd.epm.eb.business.expr.oper.Oper;

/**
 * An arithmetic operation or a comparison of two operands. The overload used is chosen by the
 * operands' types; an operand whose type is only known from its value (a cell) is computed first
 * to find it.
 */
public class BinaryExpr extends AbstractExpr {

    private IExpress left;
    private IExpress right;
    private Oper operType;
    /**
     * All until init or calc picks an overload; each calc overwrites it with the overload actually
     * used.
     */
    private Type returnType = Type.All;

    public BinaryExpr() {
    }

    public BinaryExpr(Oper operType, IExpress left, IExpress right) {
        this.operType = operType;
        this.left = left;
        this.right = right;
    }

    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }

    public Oper getOperType() {
        return operType;
    }

    public void setOperType(Oper operType) {
        this.operType = operType;
    }

    @Override
    public void init(Evaluator evaluator) {
        super.init(evaluator);
        if (left != null) {
            left.init(evaluator);
        }
        if (right != null) {
            right.init(evaluator);
        }
        FunCalc calc = findCalc(evaluator, new Type[]{typeOf(left), typeOf(right)});
        // When no overload fits the declared types, a comparison is still known to give Boolean;
        // any other operator stays All until calc.
        returnType = calc == null ? (operType != null && operType.isCompare() ? Type.Boolean : Type.All) : calc.getReturnType();
    }

    private static Type typeOf(IExpress expr) {
        return expr == null ? Type.All : expr.getReturnType();
    }

    private FunCalc findCalc(Evaluator evaluator, Type[] types) {
        // Without an evaluator the shared factory is used, otherwise the evaluator's own.
        FunCalcFactory factory = evaluator == null ? FunCalcFactory.getInstance() : evaluator.getFunCalcFactory();
        // operType must be set before init, calc or display, since its operator text is the lookup
        // key.
        return factory.getFunCalc(operType.getOper(), types);
    }

    @Override
    public Object calc(Evaluator evaluator) {
        Type[] types = new Type[]{typeOf(left), typeOf(right)};
        if (types[0] == Type.All) {
            // The value computed here only decides the type used for the lookup; it is not passed
            // to the overload.
            types[0] = Type.of(left.calc(evaluator));
        }
        if (types[1] == Type.All) {
            types[1] = Type.of(right.calc(evaluator));
        }
        FunCalc calc = findCalc(evaluator, types);
        // The message carries the rule number when init recorded one.
        if (calc == null) {
            throw new KDBizException("operator " + operType.getOper() + " cannot take " + types[0] + " and " + types[1]
                    + (getRuleNumber() == null ? "" : " (" + getRuleNumber() + ")"));
        }
        // Recorded so getReturnType reports the overload used by the latest calc.
        returnType = calc.getReturnType();
        return calc.calc(evaluator, new IExpress[]{left, right});
    }

    @Override
    public Type getReturnType() {
        return returnType;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // Example: left "a+b" (a BinaryExpr), operator "*", right member D|M shows as "(a+b)*D|M".
        return childShow(left, evaluator) + operType.getOper() + childShow(right, evaluator);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        List<ExprPanel> panels = new ArrayList<>(8);
        panels.addAll(childPanels(left, environment));
        panels.add(new ExprPanel(ExprPanelTypeEnum.Operator, operType.getOper()));
        panels.addAll(childPanels(right, environment));
        return panels;
    }
}
