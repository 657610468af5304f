package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.control.face.IControlParam;

/**
 * What one write-off against a source bill produced, kept for the control log.
 */
public class WriteOffLog {

	private String sourceEntityNumber;
	private String sourceIdProp;
	private String entryIdProp;
	private String valueProp;
	private String targetApplyProp;
	/**
	 * Defaults to false, which means an execution, until it is set.
	 */
	private boolean occupation;
	/**
	 * Live list that callers fill directly; it is never replaced.
	 */
	private final List<IControlParam> controlParams = new ArrayList<>(10);

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getSourceIdProp() {
		return sourceIdProp;
	}

	public void setSourceIdProp(String sourceIdProp) {
		this.sourceIdProp = sourceIdProp;
	}

	public String getEntryIdProp() {
		return entryIdProp;
	}

	public void setEntryIdProp(String entryIdProp) {
		this.entryIdProp = entryIdProp;
	}

	public String getValueProp() {
		return valueProp;
	}

	public void setValueProp(String valueProp) {
		this.valueProp = valueProp;
	}

	public String getTargetApplyProp() {
		return targetApplyProp;
	}

	public void setTargetApplyProp(String targetApplyProp) {
		this.targetApplyProp = targetApplyProp;
	}

	/**
	 * True when the write-off takes from an occupation, false when from an execution.
	 */
	public boolean isOccupation() {
		return occupation;
	}

	public void setOccupation(boolean occupation) {
		this.occupation = occupation;
	}

	/**
	 * The write-off lines built from the source bill.
	 */
	public List<IControlParam> getControlParams() {
		return controlParams;
	}
}
