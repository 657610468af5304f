package kd.epm.eb.control.impl;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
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
	/**
	 * Filled lazily by getBizNumber and kept once found.
	 */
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
	 * The bill number: the bill's "billno" read once from the bill; null when
	 * the bill has none (callers fall back to the bill id).
	 */
	@Override
	public String getBizNumber() {
		// A bill without a billno leaves this null, so each call queries again.
		if (bizNumber == null && check()) {
			Long id = IDUtils.toLong(bizId);
			if (IDUtils.isNotNull(id)) {
				// Only id and billno are read; a missing bill comes back as null and leaves the
				// number unset.
				DynamicObject bill = QueryServiceHelper.queryOne(entityNumber, "id,billno", new QFilter("id", "=", id).toArray());
				if (bill != null && StringUtils.isNotEmpty(bill.getString("billno"))) {
					bizNumber = bill.getString("billno");
				}
			}
		}
		return bizNumber;
	}

	@Override
	public boolean check() {
		// operation is not required.
		return StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotEmpty(bizId);
	}
}
