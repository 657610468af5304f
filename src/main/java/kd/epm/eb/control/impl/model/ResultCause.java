package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;

/**
 * One bill line that exceeded its budget.
 */
public class ResultCause implements IResultCause, Serializable {

	private static final long serialVersionUID = -1917207016264474221L;

	private IControlParam controlParam;
	private boolean beyond;

	public ResultCause(IControlParam controlParam, boolean beyond) {
		this.controlParam = controlParam;
		this.beyond = beyond;
	}

	/**
	 * @param beyond whether the line's setting allows exceeding the budget
	 */
	public static ResultCause createFromControlParam(IControlParam controlParam, boolean beyond) {
		return new ResultCause(controlParam, beyond);
	}

	@Override
	public IControlParam getControlParam() {
		return controlParam;
	}

	@Override
	public boolean isBeyond() {
		return beyond;
	}

	/**
	 * "org account: beyond by value", from the line's budget members and amount over budget.
	 */
	@Override
	public String getMessage() {
		// Without a line the message is "".
		if (controlParam == null) {
			return "";
		}
		StringBuilder message = new StringBuilder();
		Member org = controlParam.getOrgUnit(true);
		Member account = controlParam.getAccount(true);
		if (org != null) {
			message.append(org.getNumber());
		}
		if (account != null) {
			// The space is added only after an org number, so a line with account 6601, no org and
			// a value of 250 gives "6601: 250".
			message.append(message.length() > 0 ? " " : "").append(account.getNumber());
		}
		BigDecimal value = controlParam.getBeyondBalanceValue();
		if (value != null) {
			// toPlainString avoids exponent notation: 1E+3 prints as "1000".
			message.append(": ").append(value.toPlainString());
		}
		return message.toString();
	}
}
