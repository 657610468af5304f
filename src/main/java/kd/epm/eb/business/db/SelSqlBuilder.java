/*
 * Builds select statements: field keys are joined with commas before the base head, e.g. keys a,b
 * give "select a,b from t".
 */
package kd.epm.eb.business.db;

import java.util.LinkedList;
import java.util.List;

public class SelSqlBuilder extends AbstractSqlBuilder{
	
	private List<String> selFieldKeys = new LinkedList<>();

	public SelSqlBuilder(String table) {
		super(table);
	}

	public void addFieldKeys(String...keys) {
		for(String k : keys) {
			selFieldKeys.add(k);
		}
	}

	@Override
	String getPreSql() {
		return "select " + String.join(",", selFieldKeys) + super.getPreSql();
	}
}
