// Stand-in support for the host platform's kd.bos.algo.Row: a row holding its values in an array.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

public class ArrayRow implements Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public String getString(int index) {
        Object v = values[index];
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    @Override
    public String getString(String field) {
        return getString(rowMeta.getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        Object v = values[index];
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return new BigDecimal(s).longValue();
    }

    @Override
    public Long getLong(String field) {
        return getLong(rowMeta.getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        Long l = getLong(index);
        return l == null ? null : l.intValue();
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(rowMeta.getFieldIndex(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = values[index];
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(rowMeta.getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(rowMeta.getFieldIndex(field));
    }

    @Override
    public Double getDouble(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
    }

    @Override
    public Date getDate(int index) {
        Object v = values[index];
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        throw new ClassCastException("not a date: " + v);
    }

    @Override
    public Date getDate(String field) {
        return getDate(rowMeta.getFieldIndex(field));
    }

    @Override
    public Timestamp getTimestamp(int index) {
        Date d = getDate(index);
        if (d == null || d instanceof Timestamp) {
            return (Timestamp) d;
        }
        return new Timestamp(d.getTime());
    }

    @Override
    public Timestamp getTimestamp(String field) {
        return getTimestamp(rowMeta.getFieldIndex(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
