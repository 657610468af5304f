package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * An SQL text with the values bound to its parameters, in order.
 */
public class SqlObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sql;
    private final Object[] params;

    public SqlObj(String sql, Object[] params) {
        this.sql = sql;
        // A null array becomes empty, so getParams never returns null.
        this.params = params == null ? new Object[0] : params;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Gives only the SQL text; the bound values are left out.
        return sql;
    }
}
