/*
 * Computes the amount a budget request may use. calc scales the balance's limit by its setting's
 * coefficient and returns the smaller of that limit and the requested value. A null result means
 * the request needs no limiting.
 */
package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 金额控制
 */
public class LimitBalance {

	public BigDecimal calc(IBudgetBalance balance, Object _budgetValue) {
		if (balance == null) {
			return null;
		}
		BigDecimal limitBalance = getLimitBalance(balance);
		BigDecimal budgetValue = Convert.toBigDecimal(_budgetValue);
		return getMinValue(limitBalance, budgetValue);
	}



	/**
	 * If exactly one side is null, a positive other side gives null (success), otherwise that
	 * value. For example, limit 500 and budget 300 give 300, while a null limit and budget -20
	 * give -20.
	 */
	public static BigDecimal getMinValue(BigDecimal limitBalance, BigDecimal budgetValue) {
		if (limitBalance == null && budgetValue == null) {
			return null;
		}
		if (limitBalance == null) {
			//如果预算金额大于0,直接预占成功
			if(budgetValue.compareTo(BigDecimal.ZERO)>0){
				return null;
			}
			return budgetValue;
		}
		if (budgetValue == null) {
			//可用预算额度大于0,直接预占成功
			if(limitBalance.compareTo(BigDecimal.ZERO)>0){
				return null;
			}
			return limitBalance;
		}
		if (limitBalance.compareTo(budgetValue) > 0) {
			return budgetValue;
		}
		return limitBalance;
	}


	public BigDecimal getLimitBalance(IBudgetBalance balance) {
		if (balance == null) {
			return null;
		}
		BigDecimal limitBalance = balance.getLimitBalance();
		if (limitBalance != null
				&& balance.getSetting() != null
				&& balance.getSetting().getCoefficient() != null) {
			// The int argument is a rounding mode (4 = HALF_UP), so the limit's own scale is kept:
			// 100.00 / 3 gives 33.33.
			limitBalance = limitBalance.divide(balance.getSetting().getCoefficient(), 4);
		}
		return limitBalance;
	}

}
