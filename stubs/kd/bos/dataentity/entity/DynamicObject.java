// Stand-in for the host platform's type kd.bos.dataentity.entity.DynamicObject: an entity object holding named
// values and its type. Entries are DynamicObjectCollections, base-data references are nested DynamicObjects
// (or their ids, resolved from the ORM store on reading), and the primary key is property "id".
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Loads a referenced object by entity name (null: any entity) and id; set by the ORM store. */
    private static volatile BiFunction<String, Object, DynamicObject> referenceLoader;

    private DynamicObjectType dynamicObjectType;
    /** Property names are matched without regard to case; the first spelling set stays the key. */
    private final Map<String, Object> values = new NameMap();
    private Object parent;
    private boolean fromDatabase;
    /** The values as the store last read or wrote them for this object (references as ids); null when never. */
    private Map<String, Object> readValues;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.dynamicObjectType = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set("id", pk);
        }
    }

    public static void setReferenceLoader(BiFunction<String, Object, DynamicObject> loader) {
        referenceLoader = loader;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    /** The object (or collection) this entry row belongs to. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Map<String, Object> getReadValues() {
        return readValues;
    }

    public void setReadValues(Map<String, Object> readValues) {
        this.readValues = readValues;
    }

    /** The names and values held, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || dynamicObjectType.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    // ---- reading

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            Object raw = values.get(head);
            if ("id".equals(name.substring(dot + 1)) && (raw instanceof Number || raw instanceof String)) {
                return raw;
            }
            Object first = values.containsKey(head) ? getDynamicObject(head) : null;
            if (first instanceof DynamicObject) {
                return ((DynamicObject) first).get(name.substring(dot + 1));
            }
            return null;
        }
        IDataEntityProperty p = dynamicObjectType.getProperty(name);
        if (p == null && name != null && name.endsWith("_id") && name.length() > 3) {
            // "<ref>_id" is the id of the object the reference property <ref> points to
            String head = name.substring(0, name.length() - 3);
            if (values.containsKey(head) || dynamicObjectType.getProperty(head) instanceof DynamicComplexProperty) {
                Object ref = values.get(head);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) {
            return ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue();
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** The value of the index-th property of the type. */
    public Object get(int index) {
        return get(dynamicObjectType.getProperties().get(index).getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty property) {
        return getInt(property.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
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

    public boolean getBoolean(IDataEntityProperty property) {
        return getBoolean(property.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        throw new ClassCastException(name + " is not a date: " + v);
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString(v == null ? null : v.toString());
        if (v != null && name.indexOf('.') < 0) {
            values.put(name, ls);
        }
        return ls;
    }

    /**
     * The referenced object. An id held in its place is resolved from the ORM store: by the referenced entity
     * when the type knows it, else by the id alone (ids are global).
     */
    public DynamicObject getDynamicObject(String name) {
        Object v = values.containsKey(name) ? values.get(name) : get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (!(v instanceof Number || v instanceof String)) {
            return null;
        }
        if (v instanceof Number && ((Number) v).longValue() == 0L || v.toString().trim().isEmpty()) {
            return null;
        }
        if (referenceLoader == null) {
            try {
                Class.forName("kd.bos.orm.OrmStore");
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        IDataEntityProperty p = dynamicObjectType.getProperty(name);
        String refEntity = classTypeOf(this, name);
        if (refEntity == null && p instanceof DynamicComplexProperty
                && ((DynamicComplexProperty) p).getComplexType() != null) {
            refEntity = ((DynamicComplexProperty) p).getComplexType().getName();
        }
        DynamicObject ref = referenceLoader == null ? null : referenceLoader.apply(refEntity, v);
        if (ref != null && name.indexOf('.') < 0) {
            values.put(name, ref);
            dynamicObjectType.learnProperty(name, ref);
        }
        return ref;
    }

    /**
     * The entity named in the class-type field that goes with a reference whose kind varies from object to
     * object ("member" -> "memberclasstype", "member1" -> "memberclasstype1"), or null when none is held.
     */
    public static String classTypeOf(DynamicObject obj, String prop) {
        if (obj == null || prop == null || prop.indexOf('.') >= 0) {
            return null;
        }
        Object named = obj.values.get(classTypeName(prop));
        return named instanceof String && !((String) named).trim().isEmpty() ? ((String) named).trim() : null;
    }

    /** The name of the class-type field that goes with a reference: "member" -> "memberclasstype", "member1" -> "memberclasstype1". */
    public static String classTypeName(String prop) {
        int end = prop.length();
        while (end > 0 && Character.isDigit(prop.charAt(end - 1))) {
            end--;
        }
        return prop.substring(0, end) + "classtype" + prop.substring(end);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    /** The rows of the named entry; an empty entry is created when none is held. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && name.indexOf('.') > 0) {
            Object nested = get(name);
            if (nested instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) nested;
            }
        }
        DynamicObjectType itemType = dynamicObjectType.getOrAddEntryType(name);
        DynamicObjectCollection col = new DynamicObjectCollection(itemType, this);
        if (v instanceof java.util.Collection) {
            for (Object o : (java.util.Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    col.add((DynamicObject) o);
                }
            }
        }
        values.put(name, col);
        return col;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    // ---- writing

    public void set(String name, Object value) {
        if ("id".equals(name) && (value instanceof Integer || value instanceof Short || value instanceof Byte)) {
            value = ((Number) value).longValue();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            if (col.getParent() == null) {
                col.setParent(this);
            }
        }
        values.put(name, value);
        dynamicObjectType.learnProperty(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(dynamicObjectType.getProperties().get(index).getName(), value);
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        if (s.indexOf('.') >= 0 || s.indexOf('E') >= 0 || s.indexOf('e') >= 0) {
            return new BigDecimal(s).longValue();
        }
        return Long.parseLong(s);
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + values;
    }

    /**
     * The values by property name, in the order they were set. A name is resolved to the key already held that
     * equals it ignoring case (through a lower-case index), so "changeType" and "changetype" are the same entry.
     */
    private static final class NameMap extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        private final Map<String, String> index = new HashMap<>();

        private static String fold(Object name) {
            return name instanceof String ? ((String) name).toLowerCase(java.util.Locale.ROOT) : null;
        }

        private Object resolve(Object name) {
            if (name == null || super.containsKey(name)) {
                return name;
            }
            String key = index.get(fold(name));
            return key != null && super.containsKey(key) ? key : name;
        }

        @Override
        public Object get(Object name) {
            return super.get(resolve(name));
        }

        @Override
        public Object getOrDefault(Object name, Object defaultValue) {
            return super.getOrDefault(resolve(name), defaultValue);
        }

        @Override
        public boolean containsKey(Object name) {
            return super.containsKey(resolve(name));
        }

        @Override
        public Object put(String name, Object value) {
            String key = (String) resolve(name);
            if (key != null && !super.containsKey(key)) {
                index.put(fold(key), key);
            }
            return super.put(key, value);
        }

        @Override
        public void putAll(Map<? extends String, ?> m) {
            for (Map.Entry<? extends String, ?> e : m.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }

        @Override
        public Object remove(Object name) {
            Object key = resolve(name);
            if (key != null && super.containsKey(key)) {
                index.remove(fold(key));
            }
            return super.remove(key);
        }

        @Override
        public void clear() {
            index.clear();
            super.clear();
        }
    }
}
