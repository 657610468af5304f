package kd.epm.eb.control.impl;

import java.io.Serializable;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * Some entries of a bill: the entry ids are one comma-separated string, e.g. "11,12".
 */
public class CalcEntryIdParameter implements ICalcParameter, Serializable {

	private static final long serialVersionUID = -3380021532460466812L;

	private String entityNumber;
	private String bizId;
	private String entryId;

	/**
	 * Values are kept exactly as given; check() tells whether they are usable.
	 */
	public CalcEntryIdParameter(String entityNumber, String bizId, String entryId) {
		this.entityNumber = entityNumber;
		this.bizId = bizId;
		this.entryId = entryId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	@Override
	public String getBizId() {
		return bizId;
	}

	public String getEntryId() {
		return entryId;
	}

	/**
	 * Entries carry no bill number of their own; the bill id stands for it.
	 */
	@Override
	public String getBizNumber() {
		return bizId;
	}

	@Override
	public boolean check() {
		// All three values must be non-empty. The entry id string is not split or checked here, so
		// its form is the caller's rule.
		return StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotEmpty(bizId) && StringUtils.isNotEmpty(entryId);
	}
}
