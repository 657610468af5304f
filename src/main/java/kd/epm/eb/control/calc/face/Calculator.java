package kd.epm.eb.control.calc.face;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * Works out one value of a budget balance by calculator type number.
 */
public class Calculator {

	private Calculator() {
	}

	/**
	 * The value of the given type for the balance; null for a null balance, an unknown type, or a
	 * rate whose budget is zero or missing.
	 */
	public static Object calc(IBudgetBalance balance, String type) {
		// A null or unknown number gives null here, and the null check below covers it.
		CalculatorTypeEnum calcType = CalculatorTypeEnum.getByNumber(type);
		if (balance == null || calcType == null) {
			return null;
		}
		switch (calcType) {
		case BUDGET:
			return balance.getBudget();
		case OCCUPATION:
			return balance.getOccupation();
		case EXECUTE:
			return balance.getExecute();
		case ACTUAL:
			return balance.getActual();
		case BALANCE:
			return balance.getBalance();
		case RATE:
			return rate(balance.getActual(), balance.getBudget());
		case RATE_OLD:
			return rate(balance.getActual(), balance.getBudget());
		case TIME_PLAN:
			return timePlan(balance.getBizTime());
		default:
			return null;
		}
	}

	private static BigDecimal add(BigDecimal a, BigDecimal b) {
		if (a == null) {
			return b;
		}
		return b == null ? a : a.add(b);
	}

	private static BigDecimal rate(BigDecimal value, BigDecimal budget) {
		// compareTo rather than equals, so 0.00 counts as zero too; dividing by it would throw
		// ArithmeticException.
		if (budget == null || budget.compareTo(BigDecimal.ZERO) == 0) {
			return null;
		}
		// A missing actual counts as zero, so a budget with no actual gives rate 0.
		if (value == null) {
			value = BigDecimal.ZERO;
		}
		// Six decimals, half up: 1 / 3 gives 0.333333.
		return value.divide(budget, 6, RoundingMode.HALF_UP);
	}

	/**
	 * Share of the calendar year passed at the given time, as a fraction; the current time is used
	 * when none is given.
	 */
	private static BigDecimal timePlan(Date time) {
		// Day boundaries follow the JVM's default time zone and locale.
		Calendar calendar = Calendar.getInstance();
		if (time != null) {
			calendar.setTime(time);
		}
		// Example: 1 July in a non-leap year is day 182 of 365, giving 0.498630. A leap year has
		// 366 days.
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
		return new BigDecimal(day).divide(new BigDecimal(days), 6, RoundingMode.HALF_UP);
	}
}
