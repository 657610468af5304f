package kd.epm.eb.control.impl;

import java.io.Serializable;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * A bill given by its entity number and id; the bill itself is loaded when the run needs it.
 */
public class CalcBizIdParameter implements ICalcParameter, Serializable {

	private static final long serialVersionUID = 2203907346735427640L;

	private String entityNumber;
	private String bizId;
	private String operation;
	private String bizNumber;

	public CalcBizIdParameter(String entityNumber, String bizId, String operation) {
		this.entityNumber = entityNumber;
		this.bizId = bizId;
		this.operation = operation;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	@Override
	public String getBizId() {
		return bizId;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * The bill number when one was given; callers fall back to the bill id otherwise.
	 */
	@Override
	public String getBizNumber() {
		return bizNumber;
	}

	public void setBizNumber(String bizNumber) {
		this.bizNumber = bizNumber;
	}

	@Override
	public boolean check() {
		return StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotEmpty(bizId);
	}
}
