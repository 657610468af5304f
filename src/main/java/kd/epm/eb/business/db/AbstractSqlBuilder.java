/*
 * Builds a parameterised SQL statement whose where clause comes from filters collected through the
 * add methods. Each filter is stored as a key, a sign and a value at the same position in three
 * parallel lists. buildSql walks the three lists together and appends placeholders. It then fills
 * one parameter array with the subclass prefix values from getPreParamVal, followed by the filter
 * values in placeholder order. Subclasses supply the statement head through getPreSql.
 */
package kd.epm.eb.business.db;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.common.pojo.SqlObj;

public abstract class AbstractSqlBuilder {

	/**
	 * The three lists stay index-aligned because addFilter appends to all of them or to none.
	 */
	private List<String> filterKey = new LinkedList<>();

	private List<String> filterSign = new LinkedList<>();

	private List<Object> filterVal = new LinkedList<>();

	private String table;

	public AbstractSqlBuilder(String table) {
		this.table = table;
	}

	public void addFilter(String fieldKey, String sign, Object value) {
		// A null in any argument drops the filter silently, so the lists never hold a null value
		// and buildSql can call getClass on every value.
		if (fieldKey == null || value == null || sign == null) {
			return;
		}
		filterKey.add(fieldKey);
		filterVal.add(value);
		filterSign.add(sign);
	}

	public void addLikeFilter(String fieldKey, String value) {
		addFilter(fieldKey, "like", value);
	}

	/**
	 * The value may be a collection or an array; buildSql renders it as an in-list, or as key=?
	 * when it has one element.
	 */
	public void addInFilter(String fieldKey, Object value) {
		addFilter(fieldKey, "in", value);
	}

	public void addMoreFilter(String fieldKey, Object value, boolean equals) {
		if (equals) {
			addFilter(fieldKey, ">=", value);
		} else {
			addFilter(fieldKey, ">", value);
		}
	}

	public void addLessFilter(String fieldKey, Object value, boolean equals) {
		if (equals) {
			addFilter(fieldKey, "<=", value);
		} else {
			addFilter(fieldKey, "<", value);
		}
	}

	public void addEqualsFilter(String fieldKey, Object value) {
		addFilter(fieldKey, "=", value);
	}

	/**
	 * Example: addEqualsFilter("a", 1) then addInFilter("b", List.of(2, 3)) give "... where a =?
	 * and b in(?,?)" with parameters [1, 2, 3].
	 */
	public SqlObj buildSql() {
		StringBuilder sb = new StringBuilder(getPreSql());

		int paramCount = filterKey.size();

		int valueCount = 0;

		if (paramCount > 0) {
			sb.append(" where ");
			Iterator<String> keyIterator = filterKey.iterator();
			Iterator<Object> valIterator = filterVal.iterator();
			Iterator<String> signIterator = filterSign.iterator();
			int valSize;
			Object value;
			String sign;
			while (keyIterator.hasNext() && valIterator.hasNext() && signIterator.hasNext()) {
				// paramCount counts down so " and " goes only between filters, never after the
				// last one.
				paramCount--;
				sign = signIterator.next();
				value = valIterator.next();
				// Element count is the collection size, the array length, or 1 for a scalar.
				if (value instanceof Collection<?>) {
					valSize = ((Collection<?>) value).size();
				} else if (value.getClass().isArray()) {
					valSize = Array.getLength(value);
				} else {
					valSize= 1;
				}
				valueCount += valSize;
				// With one element, "in" becomes '=' so the output reads key=?; other signs keep a
				// space, e.g. "amount >=?".
				if (valSize == 1) {
					sb.append(keyIterator.next());
					if ("in".equals(sign)) {
						sb.append('=');
					}else {
						sb.append(' ').append(sign);
					}
					sb.append('?');
				} else if (valSize == 0) {
					// an empty value set matches nothing; the key is skipped to stay aligned
					keyIterator.next();
					sb.append(" '1'='2' ");
				} else {
					// More than one element always renders as an in-list, whatever sign was given;
					// the loop writes "?," per element and the trailing comma is replaced by ')'.
					sb.append(keyIterator.next());
					sb.append(" in").append('(');
					for (int seq = 0; seq < valSize; ++ seq) {
						sb.append("?,");
					}
					sb.setCharAt(sb.length() - 1, ')');
				}
				if (paramCount != 0) {
					sb.append(" and ");
				}
			}
		}
		// Prefix parameters come first because the subclass head, such as an update set list,
		// precedes the where clause.
		Collection<Object> preParamVal = getPreParamVal();
		int paramIndex = 0;
		// The array stays null when there are neither prefix values nor filter values.
		Object[] paramValues = null;
		if (preParamVal != null) {
			paramValues = new Object[preParamVal.size() + valueCount];
			for(Object val : preParamVal) {
				paramValues[paramIndex ++] = val;
			}
		}
		if (valueCount != 0) {
			if (paramValues == null) {
				paramValues = new Object[valueCount];
			}
			// Values are flattened in filter order to match the placeholders; an empty collection
			// or array adds nothing, matching the '1'='2' branch.
			for(Object value : filterVal) {
				if (value instanceof Collection<?>) {
					for(Object val : (Collection<?>) value) {
						paramValues[paramIndex ++] = val;
					}
				} else if (value.getClass().isArray()) {
					int valSize = Array.getLength(value);
					while (-- valSize >= 0) {
						paramValues[paramIndex ++] = Array.get(value, valSize);
					}
				} else {
					paramValues[paramIndex ++] = value;
				}
			}
		}
		return new SqlObj(sb.toString(), paramValues);
	}

	public String getTable() {
		return table;
	}

	/**
	 * Package-private hooks: the default head is " from <table>" and it has no prefix parameters.
	 */
	String getPreSql() {
		return " from " + getTable();
	}

	Collection<Object> getPreParamVal() {
		return null;
	}

}
