package kd.epm.eb.control.impl;

import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;

/**
 * Checks whether a bill would exceed its budget. It runs the request check with balance
 * validation switched on, so nothing is occupied and an exceeded result is returned, not thrown.
 */
public class BeyondBalanceImpl extends RequestBudgetImpl {

	public BeyondBalanceImpl(IControlParameter parameter) {
		super(parameter);
		// Set on the given parameter after super returns, so checkResult returns an exceeded
		// result instead of throwing. A null parameter fails here.
		parameter.getControlManager().setValidBalance(true);
	}

	public IControlResult isBeyond() {
		getStats().addInfo("begin isBeyond.");
		return requestBudget();
	}
}
