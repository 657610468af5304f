/*
 * Holds the outcome of one control request as a serializable value: a result that starts at PASS,
 * an optional code and message, a flag for the beyond message, a list of causes and an
 * insertion-ordered warning map. Callers fill it through setters and addCause, and getMessage
 * either returns the message that was set or builds one from the causes.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;

/**
 * Result of one control request. It starts as PASS with no causes.
 */
public class ControlResult implements IControlResult, Serializable {

	private static final long serialVersionUID = 3925049196322547301L;

	private ControlResultEnum result = ControlResultEnum.PASS;
	private String code = null;
	private String message = null;
	private boolean showBeyondMessage = false;
	private final List<IResultCause> causes = new ArrayList<>(10);
	private final Map<String, String> warningResult = new LinkedHashMap<>(4);

	@Override
	public ControlResultEnum getResult() {
		return result;
	}

	@Override
	public void setResult(ControlResultEnum result) {
		this.result = result;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public boolean isShowBeyondMessage() {
		return showBeyondMessage;
	}

	@Override
	public void setShowBeyondMessage(boolean showBeyondMessage) {
		this.showBeyondMessage = showBeyondMessage;
	}

	@Override
	public void addCause(IResultCause cause) {
		// Null causes are dropped, so the loop in getMessage can call each cause without a check.
		if (cause != null) {
			causes.add(cause);
		}
	}

	@Override
	public List<IResultCause> getCauses() {
		// The live list is returned, so anything a caller adds to it skips the null filter in
		// addCause.
		return causes;
	}

	@Override
	public Map<String, String> getWarningResult() {
		return warningResult;
	}

	/**
	 * The message set on the result, else the causes' messages one a line.
	 */
	@Override
	public String getMessage() {
		// A set message, even an empty one, wins over the causes, and setting null brings back the
		// built text. With causes whose messages are A and B the result is "A\r\nB". With no
		// causes it is the empty string.
		if (message != null) {
			return message;
		}
		StringBuilder text = new StringBuilder();
		for (IResultCause cause : causes) {
			if (text.length() > 0) {
				text.append("\r\n");
			}
			text.append(cause.getMessage());
		}
		return text.toString();
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "ControlResult{result=" + result + ", code=" + code + ", causes=" + causes.size() + "}";
	}
}
