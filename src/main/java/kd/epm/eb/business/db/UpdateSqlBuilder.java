/*
 * Builds update statements: getPreSql renders the added columns as "update t set a=?,b=?", and
 * getPreParamVal passes their values to fill the leading parameters, ahead of the filter values.
 */
package kd.epm.eb.business.db;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class UpdateSqlBuilder extends AbstractSqlBuilder {

	private final List<String> fieldKeys;

	private final List<Object> fieldValues;

	public UpdateSqlBuilder(String table) {
		super(table);
		fieldKeys = new LinkedList<>();
		fieldValues = new LinkedList<>();
	}

	@Override
	String getPreSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("update ").append(getTable()).append(" set ");
		int seq = fieldKeys.size();
		for (String fieldKey : fieldKeys) {
			sb.append(fieldKey).append("=?");
			-- seq;
			if (seq > 0) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	@Override
	Collection<Object> getPreParamVal() {
		return fieldValues;
	}

	/**
	 * Unlike addFilter, a null value is recorded here; only a null key is dropped, which keeps the
	 * keys and values aligned.
	 */
	public void addUpdate(String fieldKey, Object filedVal) {
		if (fieldKey == null) {
			return;
		}
		fieldKeys.add(fieldKey);
		fieldValues.add(filedVal);
	}
}
