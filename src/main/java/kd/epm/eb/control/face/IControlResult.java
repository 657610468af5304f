package kd.epm.eb.control.face;

import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;

/**
 * Result of a budget control request.
 */
public interface IControlResult {

	ControlResultEnum getResult();

	void setResult(ControlResultEnum result);

	String getCode();

	void setCode(String code);

	/**
	 * checkResult passes this flag on when it builds the control message.
	 */
	boolean isShowBeyondMessage();

	void setShowBeyondMessage(boolean showBeyondMessage);

	void addCause(IResultCause cause);

	List<IResultCause> getCauses();

	/**
	 * Bill warning fields to set, field name to value ("1" beyond, "0" not).
	 */
	Map<String, String> getWarningResult();

	/**
	 * Text telling the causes, empty when there are none.
	 */
	String getMessage();

	/**
	 * checkResult stores the built message here before it throws.
	 */
	void setMessage(String message);
}
