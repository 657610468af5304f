// Stand-in for the host platform's type kd.bos.algo.DataType: the type of a row-set field.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", String.class, "VARCHAR");
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class, "BOOLEAN");
    public static final DataType IntegerType = new DataType("Integer", Integer.class, "INTEGER");
    public static final DataType LongType = new DataType("Long", Long.class, "BIGINT");
    public static final DataType DoubleType = new DataType("Double", Double.class, "DOUBLE PRECISION");
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class, "DECFLOAT");
    public static final DataType DateType = new DataType("Date", Date.class, "TIMESTAMP");
    public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class, "TIMESTAMP");
    public static final DataType AnyType = new DataType("Any", Object.class, "JAVA_OBJECT");

    private final String name;
    private final Class<?> javaType;
    private final String sqlType;

    private DataType(String name, Class<?> javaType, String sqlType) {
        this.name = name;
        this.javaType = javaType;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The H2 column type used when a row set is handed to SQL. */
    public String getSqlType() {
        return sqlType;
    }

    /** The data type of a Java value's class. */
    public static DataType of(Class<?> c) {
        if (c == null) {
            return AnyType;
        }
        if (String.class == c || Character.class == c) {
            return StringType;
        }
        if (Boolean.class == c || boolean.class == c) {
            return BooleanType;
        }
        if (Integer.class == c || int.class == c || Short.class == c || Byte.class == c) {
            return IntegerType;
        }
        if (Long.class == c || long.class == c || java.math.BigInteger.class == c) {
            return LongType;
        }
        if (Double.class == c || Float.class == c || double.class == c || float.class == c) {
            return DoubleType;
        }
        if (BigDecimal.class.isAssignableFrom(c)) {
            return BigDecimalType;
        }
        if (Timestamp.class.isAssignableFrom(c)) {
            return TimestampType;
        }
        if (Date.class.isAssignableFrom(c)) {
            return DateType;
        }
        return AnyType;
    }

    /** The data type of a JDBC column type. */
    public static DataType ofSqlType(int jdbcType) {
        switch (jdbcType) {
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DoubleType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return BigDecimalType;
            case java.sql.Types.DATE:
                return DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB:
                return StringType;
            default:
                return AnyType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
