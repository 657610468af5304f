package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A small named table: rows (info objects) of values under a fixed list of property names.
 */
public class DynamicInfoCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String[] props;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String description, String[] props) {
        this.description = description;
        this.props = props == null ? new String[0] : props;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getProps() {
        // This is a fixed-size view over the names array. Set writes through to it, and add
        // throws.
        return Arrays.asList(props);
    }

    private int indexOf(String prop) {
        for (int i = 0; i < props.length; i++) {
            // Names are matched exactly. If a name repeats, its first position is used.
            if (props[i].equals(prop)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds a row; the values follow the order of the property names. */
    public InfoObject addInfo(Object... rowValues) {
        // The row is cut or padded with nulls to the number of names. With three names,
        // addInfo("a") stores {"a", null, null}, and any extra values are dropped.
        InfoObject info = new InfoObject(Arrays.copyOf(rowValues, props.length));
        values.add(info);
        return info;
    }

    public List<InfoObject> getValues() {
        // The live list, so changes made through it change the table.
        return values;
    }

    public InfoObject get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The first row whose property equals the value (compared as text). */
    public InfoObject getInfoByOneProp(String prop, Object value) {
        for (InfoObject info : values) {
            if (same(info.getValueByPropName(prop), value)) {
                return info;
            }
        }
        return null;
    }

    /** Every row whose property equals the value; with matchAll false only the first. */
    public List<InfoObject> getAllInfoByOneProp(String prop, Object value) {
        List<InfoObject> list = new ArrayList<>();
        for (InfoObject info : values) {
            if (same(info.getValueByPropName(prop), value)) {
                list.add(info);
            }
        }
        return list;
    }

    /** The values of one property in every row. */
    public List<Object> getAllValOfOneProp(String prop) {
        List<Object> list = new ArrayList<>(values.size());
        for (InfoObject info : values) {
            list.add(info.getValueByPropName(prop));
        }
        return list;
    }

    /** The values of a property in the rows whose other property equals the value. */
    public List<Object> getAllValOfOnePropByAnotherProp(String prop, String otherProp, Object otherValue) {
        List<Object> list = new ArrayList<>();
        for (InfoObject info : values) {
            if (same(info.getValueByPropName(otherProp), otherValue)) {
                list.add(info.getValueByPropName(prop));
            }
        }
        return list;
    }

    /** The value of a property in the first row whose other property equals the value. */
    public Object getValOfOnePropByAnotherProp(String prop, String otherProp, Object otherValue) {
        for (InfoObject info : values) {
            if (same(info.getValueByPropName(otherProp), otherValue)) {
                return info.getValueByPropName(prop);
            }
        }
        return null;
    }

    /** The values of a property in the rows whose other property equals the value (as a list). */
    public List<Object> getValOfAllPropByAnotherProp(String prop, String otherProp, Object otherValue) {
        return getAllValOfOnePropByAnotherProp(prop, otherProp, otherValue);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Values match when they are equal or have the same text, so Long 5 matches "5" and
        // Integer 5. Null matches only null.
        return Objects.equals(a, b) || a.toString().equals(b.toString());
    }

    /**
     * One row of the table.
     */
    public class InfoObject implements Serializable {

        /**
         * A row is an inner instance tied to its table, whose names it uses for lookups.
         * Serialising a row therefore also serialises the table.
         */
        private static final long serialVersionUID = 1L;

        private final Object[] rowValues;

        InfoObject(Object[] rowValues) {
            this.rowValues = rowValues;
        }

        public Object getValueByPropName(String prop) {
            int i = indexOf(prop);
            // An unknown property reads as null, which cannot be told apart from a null value.
            return i < 0 ? null : rowValues[i];
        }

        public void setValueByPropName(String prop, Object value) {
            int i = indexOf(prop);
            // Writing an unknown property is silently ignored.
            if (i >= 0) {
                rowValues[i] = value;
            }
        }

        public Object[] getValues() {
            // Returns the backing array, so writing to it changes the row.
            return rowValues;
        }
    }
}
