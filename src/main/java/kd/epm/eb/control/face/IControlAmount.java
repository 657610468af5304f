package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;

/**
 * An amount that takes budget: a bill line asking for budget or a stored control record.
 */
public interface IControlAmount {

	BizModel getBizModel();

	/**
	 * Key of the requesting org and account, "orgId!accountId".
	 */
	String getReqKey();

	Member getReqOrgUnitOcc();

	Member getReqAccountOcc();

	/**
	 * IControlParam declares this again with a setter, so a control line can change it.
	 */
	boolean isOccupation();

	/**
	 * The amount this line occupies.
	 */
	BigDecimal getOccValue();

	Member getMember(boolean isBudget, String dimensionNumber);

	/**
	 * The budget members of the amount as JSON; amounts with equal JSON take the same budget.
	 */
	String getBgMemberJson();

	/**
	 * Member keys of the budget parents this amount rolls up to.
	 */
	Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members);
}
