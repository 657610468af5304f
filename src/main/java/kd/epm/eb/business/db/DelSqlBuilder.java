/*
 * Prefixes the base head with "delete " to build delete statements.
 */
package kd.epm.eb.business.db;

public class DelSqlBuilder extends AbstractSqlBuilder{

	public DelSqlBuilder(String table) {
		super(table);
	}

	@Override
	String getPreSql() {
		return "delete " + super.getPreSql();
	}
}
