// Stand-in for the host platform's type kd.bos.algo.RowMeta: the fields of a row set; names are matched
// without regard to case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(this.fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    /** The index of the named field; an unknown name fails. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the named field, or -1 (or a failure when failIfMissing) when it is not there. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failIfMissing) {
                throw new IllegalArgumentException("field not found: " + name);
            }
            return -1;
        }
        return i;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
