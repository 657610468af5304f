// Stand-in for the host platform's type kd.bos.entity.datamodel.TableValueSetter.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rows of values for several entry fields, used to fill many entry rows at once. */
public class TableValueSetter {

    private final List<String> fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = new ArrayList<>(Arrays.asList(fields));
    }

    /** Adds a row: one value per field, in the order the fields were given. */
    public void addRow(Object... values) {
        Object[] row = new Object[fields.size()];
        if (values != null) {
            System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
        }
        rows.add(row);
    }

    public List<String> getFields() {
        return new ArrayList<>(fields);
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        return i < 0 ? null : rows.get(row)[i];
    }
}
