// Stand-in for the host platform's ORM storage (kd.bos.orm): one in-memory store, entity name to objects by id.
// Objects are kept as copies; references to other entities are kept as their ids and joined again on loading.
// Queries read dotted property paths ("model.number", "entry.member.id"), give one row per entry row when an
// entry field is selected (also an entry of a referenced object, "ref.entry.field"), and evaluate QFilters on the same paths. Changes made in an open transaction
// (kd.bos.db.tx.TX) are undone when it rolls back. An entity whose table stands in the embedded database
// (OrmTables) also keeps its header fields in the table's row: saving writes the row, deleting removes it, and
// reading first takes the table's current values, so SQL and ORM see the same data. Saving an object that was read
// (loaded or saved before) writes only the properties changed since then; the others keep what the store holds.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final OrmStore INSTANCE = new OrmStore();
    /** How deep references are joined when an object is loaded. */
    private static final int LOAD_DEPTH = 3;

    private final Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    /** Per entity with a table: the ids its rows had when last read (a row gone since was deleted by SQL). */
    private final Map<String, Set<Object>> rowsSeen = new HashMap<>();

    static {
        DynamicObject.setReferenceLoader((entity, id) -> entity == null ? INSTANCE.loadAnywhere(id)
                : INSTANCE.loadSingle(entity, id));
    }

    private OrmStore() {
    }

    public static OrmStore get() {
        return INSTANCE;
    }

    private static String key(String entityName) {
        return entityName == null ? "" : entityName.toLowerCase(Locale.ROOT);
    }

    /** Ids are kept as Long when they are numbers, else as text. */
    static Object pk(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = id.toString().trim();
        if (s.matches("-?\\d{1,18}")) {
            return Long.valueOf(s);
        }
        return s;
    }

    private static boolean isEmptyPk(Object id) {
        Object p = pk(id);
        return p == null || (p instanceof Long && (Long) p == 0L) || "".equals(p);
    }

    public DynamicObjectType typeOf(String entityName) {
        return ORM.create().getDataEntityType(entityName);
    }

    // ---- writing

    /**
     * Stores the objects (new ones get ids from DB.genGlobalLongId, entry rows too) and returns them. An object
     * read before writes only the properties changed since it was read, row by row in its entries.
     */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new DynamicObject[0];
        }
        Set<String> synced = new HashSet<>();
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            String entity = obj.getDynamicObjectType().getName();
            if (obj.getReadValues() != null && synced.add(key(entity))) {
                syncTable(entity);
            }
            Map<Object, DynamicObject> table = tables.computeIfAbsent(key(entity), k -> new LinkedHashMap<>());
            Object id = pk(obj.getPkValue());
            DynamicObject held = obj.getReadValues() == null ? null : table.get(id);
            DynamicObject copy = held == null ? detach(obj) : merge(held, obj);
            keepUndo(table, id, table.put(id, copy));
            OrmTables.Table t = OrmTables.tableOf(entity);
            if (t != null) {
                OrmTables.write(t, copy, null);
                markWritten(t, copy);
            }
            obj.setFromDatabase(true);
            remember(obj);
        }
        return objects;
    }

    /** A stored copy of the held object with the properties the object changed since it was read. */
    private DynamicObject merge(DynamicObject held, DynamicObject obj) {
        DynamicObject copy = detach(held);
        Map<String, Object> read = obj.getReadValues();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                copy.getValues().put(e.getKey(), mergeRows(held.getValues().get(e.getKey()),
                        (DynamicObjectCollection) v, copy));
            } else if (!read.containsKey(e.getKey()) || !sameRead(read.get(e.getKey()), readValue(v))) {
                copy.getValues().put(e.getKey(), detachValue(obj, e.getKey(), v, copy));
            }
        }
        return copy;
    }

    /** The entry rows to store: rows read before merged into the held ones, other rows as they are. */
    private DynamicObjectCollection mergeRows(Object heldRows, DynamicObjectCollection rows, DynamicObject owner) {
        Map<Object, DynamicObject> held = new HashMap<>();
        if (heldRows instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) heldRows) {
                held.put(pk(r.getPkValue()), r);
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
        for (DynamicObject row : rows) {
            DynamicObject h = row.getReadValues() == null ? null : held.get(pk(row.getPkValue()));
            out.add(h == null ? detach(row) : merge(h, row));
        }
        return out;
    }

    /** Notes the object's values, and its entry rows', as the ones read. */
    private static void remember(DynamicObject obj) {
        obj.setReadValues(readValues(obj));
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    remember(row);
                }
            }
        }
    }

    /** The object's own values (not its entries) in the form they are compared in: references as ids. */
    private static Map<String, Object> readValues(DynamicObject obj) {
        Map<String, Object> read = new HashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                read.put(e.getKey(), readValue(e.getValue()));
            }
        }
        return read;
    }

    private static Object readValue(Object v) {
        if (v instanceof DynamicObject) {
            return pk(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            LocaleString ls = new LocaleString();
            ls.putAll((ILocaleString) v);
            return ls;
        }
        return v;
    }

    private static boolean sameRead(Object a, Object b) {
        if (a instanceof ILocaleString && !(b instanceof ILocaleString)) {
            a = ((ILocaleString) a).getLocaleValue();
        } else if (b instanceof ILocaleString && !(a instanceof ILocaleString)) {
            b = ((ILocaleString) b).getLocaleValue();
        }
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    private void assignIds(DynamicObject obj) {
        if (isEmptyPk(obj.getPkValue())) {
            obj.set("id", DB.genGlobalLongId());
        } else if (obj.getPkValue() instanceof Number) {
            DB.ensureIdAbove(((Number) obj.getPkValue()).longValue());
        }
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.getValues().entrySet())) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (!row.getValues().containsKey("seq") || row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    /** A stored copy: values copied, entries copied, references replaced by their ids. */
    private DynamicObject detach(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            copy.getValues().put(e.getKey(), detachValue(obj, e.getKey(), e.getValue(), copy));
        }
        return copy;
    }

    /** A value of the object as its stored copy holds it. */
    private Object detachValue(DynamicObject obj, String name, Object v, DynamicObject copy) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), copy);
            for (DynamicObject row : src) {
                rows.add(detach(row));
            }
            return rows;
        } else if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            obj.getDynamicObjectType().learnProperty(name, ref);
            return pk(ref.getPkValue());
        } else if (v instanceof LocaleString) {
            return LocaleString.fromMap((LocaleString) v);
        } else if (v instanceof ILocaleString) {
            LocaleString ls = new LocaleString();
            ls.putAll((ILocaleString) v);
            return ls;
        }
        return v;
    }

    /** In an open transaction, keeps how to put back the object held under the id before a change. */
    private void keepUndo(Map<Object, DynamicObject> table, Object id, DynamicObject previous) {
        TX.onRollback(() -> {
            synchronized (OrmStore.this) {
                if (previous == null) {
                    table.remove(id);
                } else {
                    table.put(id, previous);
                }
            }
        });
    }

    /** Removes the objects of the entity that pass the filters; returns how many. */
    public synchronized int delete(String entityName, QFilter[] filters) {
        syncTable(entityName);
        Map<Object, DynamicObject> table = tables.get(key(entityName));
        if (table == null) {
            return 0;
        }
        List<Object> ids = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> e : table.entrySet()) {
            if (matchesAny(e.getValue(), filters)) {
                ids.add(e.getKey());
            }
        }
        for (Object id : ids) {
            keepUndo(table, id, table.remove(id));
        }
        deleteRows(entityName, ids);
        return ids.size();
    }

    public synchronized int deleteByIds(String entityName, Object[] ids) {
        syncTable(entityName);
        Map<Object, DynamicObject> table = tables.get(key(entityName));
        if (table == null || ids == null) {
            return 0;
        }
        int n = 0;
        List<Object> removed = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject old = table.remove(pk(id));
            if (old != null) {
                keepUndo(table, pk(id), old);
                removed.add(pk(id));
                n++;
            }
        }
        deleteRows(entityName, removed);
        return n;
    }

    /** Empties the store (for tests and examples). */
    public synchronized void clear() {
        tables.clear();
        rowsSeen.clear();
    }

    // ---- the entities' tables

    private void deleteRows(String entityName, List<Object> ids) {
        OrmTables.Table t = OrmTables.tableOf(entityName);
        if (t != null && !ids.isEmpty()) {
            OrmTables.delete(t, ids);
        }
    }

    /**
     * Takes the current values of the entity's table rows into the stored objects: changed columns, rows added
     * by SQL as new objects, rows deleted by SQL (seen before, gone now) as removed objects.
     */
    private void syncTable(String entityName) {
        OrmTables.Table t = OrmTables.tableOf(entityName);
        if (t == null) {
            return;
        }
        Map<Object, DynamicObject> table = tables.computeIfAbsent(key(entityName), k -> new LinkedHashMap<>());
        Map<Object, DynamicObject> owners = new LinkedHashMap<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (Map<String, Object> row : OrmTables.read(t)) {
            Object id = pk(row.get(t.idColumn));
            if (isEmptyPk(id)) {
                continue;
            }
            seen.add(id);
            DynamicObject stored = table.get(id);
            if (stored == null) {
                stored = new DynamicObject(typeOf(entityName));
                stored.getValues().put("id", id);
                table.put(id, stored);
            }
            takeRow(t, stored, row);
            owners.put(id, stored);
        }
        table.keySet().removeAll(goneSince(t.owner, seen));
        syncEntries(t.owner, owners);
    }

    /** Takes the rows of the owners' entries that keep a table into the owners' entry rows. */
    private void syncEntries(String ownerPath, Map<Object, DynamicObject> owners) {
        for (String entry : OrmTables.entriesOf(ownerPath)) {
            OrmTables.Table et = OrmTables.entryTableOf(ownerPath + "." + entry);
            if (et == null) {
                continue;
            }
            Map<Object, List<Map<String, Object>>> byOwner = new HashMap<>();
            for (Map<String, Object> row : OrmTables.read(et)) {
                byOwner.computeIfAbsent(pk(row.get(et.parentColumn)), k -> new ArrayList<>()).add(row);
            }
            Map<Object, DynamicObject> rowsById = new LinkedHashMap<>();
            Set<Object> seen = new LinkedHashSet<>();
            for (Map.Entry<Object, DynamicObject> owner : owners.entrySet()) {
                DynamicObject o = owner.getValue();
                Object v = o.getValues().get(entry);
                DynamicObjectCollection rows;
                if (v instanceof DynamicObjectCollection) {
                    rows = (DynamicObjectCollection) v;
                } else {
                    rows = new DynamicObjectCollection(o.getDynamicObjectType().getOrAddEntryType(entry), o);
                    o.getValues().put(entry, rows);
                }
                Map<Object, DynamicObject> existing = new LinkedHashMap<>();
                for (DynamicObject r : rows) {
                    existing.put(pk(r.getPkValue()), r);
                }
                for (Map<String, Object> row : byOwner.getOrDefault(owner.getKey(),
                        Collections.<Map<String, Object>>emptyList())) {
                    Object id = pk(row.get(et.idColumn));
                    if (isEmptyPk(id)) {
                        continue;
                    }
                    seen.add(id);
                    DynamicObject r = existing.get(id);
                    if (r == null) {
                        r = new DynamicObject(rows.getDynamicObjectType());
                        r.getValues().put("id", id);
                        r.setParent(o);
                        rows.add(r);
                    }
                    takeRow(et, r, row);
                    rowsById.put(id, r);
                }
            }
            Set<Object> gone = goneSince(et.owner, seen);
            if (!gone.isEmpty()) {
                for (DynamicObject o : owners.values()) {
                    Object v = o.getValues().get(entry);
                    if (v instanceof DynamicObjectCollection) {
                        ((DynamicObjectCollection) v).removeIf(r -> gone.contains(pk(r.getPkValue())));
                    }
                }
            }
            syncEntries(et.owner, rowsById);
        }
    }

    /** Puts a table row's values into the stored object, in the form its values had (references as ids). */
    private static void takeRow(OrmTables.Table t, DynamicObject stored, Map<String, Object> row) {
        DynamicObjectType type = stored.getDynamicObjectType();
        List<String> known = new ArrayList<>(stored.getValues().keySet());
        for (IDataEntityProperty p : type.getProperties()) {
            if (!known.contains(p.getName())) {
                known.add(p.getName());
            }
        }
        for (Map.Entry<String, Object> col : row.entrySet()) {
            String prop = OrmTables.property(t, col.getKey(), known);
            if (prop == null || "id".equals(prop)) {
                continue;
            }
            Object old = stored.getValues().get(prop);
            if (old instanceof DynamicObjectCollection) {
                continue;
            }
            Object value = OrmTables.fromColumn(col.getValue(), old, refEntity(stored, prop) != null);
            if (!OrmTables.same(old, value)) {
                stored.getValues().put(prop, value);
            }
        }
    }

    /** Notes the rows just written for the object and its entries as seen in their tables. */
    private void markWritten(OrmTables.Table t, DynamicObject stored) {
        rowsSeen.computeIfAbsent(t.owner, k -> new LinkedHashSet<>()).add(pk(stored.getPkValue()));
        for (String entry : OrmTables.entriesOf(t.owner)) {
            OrmTables.Table et = OrmTables.entryTableOf(t.owner + "." + entry);
            Object rows = stored.getValues().get(entry);
            if (et != null && rows instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) rows) {
                    markWritten(et, r);
                }
            }
        }
    }

    /** The ids of the rows seen at the last reading of the table and gone now; notes the rows seen now. */
    private Set<Object> goneSince(String owner, Set<Object> seen) {
        Set<Object> gone = new LinkedHashSet<>();
        Set<Object> before = rowsSeen.put(owner, seen);
        if (before != null) {
            gone.addAll(before);
            gone.removeAll(seen);
        }
        return gone;
    }

    // ---- loading

    /** A loaded copy of the stored object, or null. */
    public synchronized DynamicObject loadSingle(String entityName, Object id) {
        syncTable(entityName);
        return loadStored(entityName, id);
    }

    private DynamicObject loadStored(String entityName, Object id) {
        Map<Object, DynamicObject> table = tables.get(key(entityName));
        if (table == null) {
            return null;
        }
        DynamicObject stored = table.get(pk(id));
        return stored == null ? null : attach(stored, LOAD_DEPTH);
    }

    /**
     * The stored object holding the id in whichever entity (ids are global), or null when none or several
     * entities hold it. Used for references whose entity is not known from the type.
     */
    private DynamicObject findAnywhere(Object id) {
        Object key = pk(id);
        if (key == null || isEmptyPk(key)) {
            return null;
        }
        DynamicObject found = null;
        for (Map<Object, DynamicObject> table : tables.values()) {
            DynamicObject o = table.get(key);
            if (o != null) {
                if (found != null) {
                    return null;
                }
                found = o;
            }
        }
        return found;
    }

    /** A loaded copy of the object holding the id in whichever entity (see findAnywhere), or null. */
    public synchronized DynamicObject loadAnywhere(Object id) {
        DynamicObject stored = findAnywhere(id);
        return stored == null ? null : attach(stored, LOAD_DEPTH);
    }

    public synchronized DynamicObject[] load(String entityName, Object[] ids) {
        List<DynamicObject> list = new ArrayList<>();
        if (ids != null) {
            Set<Object> seen = new LinkedHashSet<>();
            for (Object id : ids) {
                seen.add(pk(id));
            }
            syncTable(entityName);
            for (Object id : seen) {
                DynamicObject o = loadStored(entityName, id);
                if (o != null) {
                    list.add(o);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Loaded copies of the stored objects passing the filters, in the given order. */
    public synchronized DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int top) {
        syncTable(entityName);
        Map<Object, DynamicObject> table = tables.get(key(entityName));
        if (table == null) {
            return new DynamicObject[0];
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : table.values()) {
            if (matchesAny(stored, filters)) {
                found.add(stored);
            }
        }
        sortObjects(found, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : found) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add(attach(stored, LOAD_DEPTH));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** A copy of a stored object, with its references loaded depth levels deep (deeper ones stay ids). */
    private DynamicObject attach(DynamicObject stored, int depth) {
        DynamicObject copy = new DynamicObject(stored.getDynamicObjectType());
        for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectType itemType = src.getDynamicObjectType() != null ? src.getDynamicObjectType()
                        : stored.getDynamicObjectType().getOrAddEntryType(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, copy);
                for (DynamicObject row : src) {
                    DynamicObject r = attach(row, depth);
                    r.setParent(copy);
                    rows.add(r);
                }
                copy.getValues().put(e.getKey(), rows);
            } else if (v instanceof LocaleString) {
                copy.getValues().put(e.getKey(), LocaleString.fromMap((LocaleString) v));
            } else {
                String refEntity = refEntity(stored, e.getKey());
                if (refEntity != null && v != null && depth > 0) {
                    copy.getValues().put(e.getKey(), reference(refEntity, v, depth - 1));
                } else {
                    copy.getValues().put(e.getKey(), v);
                }
            }
        }
        copy.setFromDatabase(true);
        copy.setReadValues(readValues(copy));
        return copy;
    }

    private Object reference(String refEntity, Object id, int depth) {
        if (isEmptyPk(id)) {
            return null;
        }
        Map<Object, DynamicObject> table = tables.get(key(refEntity));
        DynamicObject stored = table == null ? null : table.get(pk(id));
        if (stored != null) {
            return attach(stored, depth);
        }
        DynamicObject stub = new DynamicObject(typeOf(refEntity));
        stub.getValues().put("id", id);
        return stub;
    }

    /**
     * The entity a reference of the object points to: the one named in its class-type field when the object
     * holds one ("member" -> "memberclasstype", "member1" -> "memberclasstype1"; rows of one entry may point to
     * different kinds), else the one of the type's property.
     */
    static String refEntity(DynamicObject obj, String prop) {
        String named = DynamicObject.classTypeOf(obj, prop);
        return named != null ? named : refEntity(obj.getDynamicObjectType(), prop);
    }

    /** The entity a property refers to, or null when it is not a reference. */
    static String refEntity(DynamicObjectType type, String prop) {
        IDataEntityProperty p = type == null ? null : type.getProperty(prop);
        if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
            return ((DynamicComplexProperty) p).getComplexType().getName();
        }
        return null;
    }

    // ---- paths and filters

    /** Entry rows bound for one result row: entry path to the row used for it (null: no row). */
    private static final class Context {
        final DynamicObject root;
        final Map<String, DynamicObject> bound;

        Context(DynamicObject root, Map<String, DynamicObject> bound) {
            this.root = root;
            this.bound = bound;
        }
    }

    private boolean matchesAny(DynamicObject stored, QFilter[] filters) {
        if (filters == null || filters.length == 0) {
            return true;
        }
        Context ctx = new Context(stored, Collections.<String, DynamicObject>emptyMap());
        return passes(ctx, filters);
    }

    private boolean passes(Context ctx, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> resolve(ctx, path))) {
                return false;
            }
        }
        return true;
    }

    /** The values a dotted path reads from a context: several through an entry that is not bound. */
    private List<Object> resolve(Context ctx, String path) {
        List<Object> out = new ArrayList<>();
        if (path == null) {
            out.add(null);
            return out;
        }
        String[] segs = path.trim().split("\\.");
        int start = 0;
        if (segs.length > 1 && segs[0].equalsIgnoreCase(ctx.root.getDynamicObjectType().getName())) {
            start = 1;
        }
        walk(ctx, ctx.root, segs, start, "", out);
        return out;
    }

    private void walk(Context ctx, Object current, String[] segs, int i, String prefix, List<Object> out) {
        if (i >= segs.length) {
            out.add(current);
            return;
        }
        if (current == null) {
            out.add(null);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            // an id of a referenced object: "ref.id" is the id itself, other fields are read from the store
            out.add("id".equalsIgnoreCase(segs[i]) && i == segs.length - 1 ? current : null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        Object v = valueOf(obj, seg);
        if (v instanceof DynamicObjectCollection || isEntry(obj.getDynamicObjectType(), seg)) {
            if (ctx.bound.containsKey(path)) {
                walk(ctx, ctx.bound.get(path), segs, i + 1, path, out);
                return;
            }
            Collection<DynamicObject> rows = v instanceof DynamicObjectCollection
                    ? (DynamicObjectCollection) v : Collections.<DynamicObject>emptyList();
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(ctx, row, segs, i + 1, path, out);
            }
            return;
        }
        if (i == segs.length - 1) {
            out.add(v);
            return;
        }
        if (!(v instanceof DynamicObject) && v != null) {
            if ("id".equalsIgnoreCase(segs[i + 1]) && i + 1 == segs.length - 1) {
                out.add(v);
                return;
            }
            v = deref(obj, seg);
        }
        walk(ctx, v, segs, i + 1, path, out);
    }

    private static Object valueOf(DynamicObject obj, String prop) {
        Map<String, Object> values = obj.getValues();
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        if ("id".equalsIgnoreCase(prop)) {
            return obj.getPkValue();
        }
        if (prop.length() > 3 && prop.toLowerCase(Locale.ROOT).endsWith("_id")) {
            // "<ref>_id" is the id of the object the reference <ref> points to
            Object ref = valueOf(obj, prop.substring(0, prop.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue()
                    : ref instanceof DynamicObjectCollection ? null : ref;
        }
        return null;
    }

    private static boolean isEntry(DynamicObjectType type, String prop) {
        return type != null && type.getProperty(prop) instanceof DynamicCollectionProperty;
    }

    // ---- queries

    /** One item of a select list. */
    private static final class Item {
        final String path;
        final String alias;

        Item(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    /** A select item with its alias: "path alias" or "path as alias". */
    private static final java.util.regex.Pattern SELECT_ITEM = java.util.regex.Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?([\\w.]+)$");

    private static List<Item> parseSelect(String selectFields) {
        List<Item> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : selectFields.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        parts.add(cur.toString());
        for (String part : parts) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            java.util.regex.Matcher m = SELECT_ITEM.matcher(p);
            if (m.matches() && !m.group(1).trim().isEmpty()) {
                items.add(new Item(m.group(1).trim(), m.group(2)));
            } else {
                items.add(new Item(p, p));
            }
        }
        return items;
    }

    private static final java.util.regex.Pattern AGGREGATE =
            java.util.regex.Pattern.compile("(?i)^(count|sum|max|min|avg)\\s*\\(\\s*(distinct\\s+)?([^)]*?)\\s*\\)$");

    /** The aggregate function of a select item ("count(1)", "sum(amount)"), or null. */
    private static java.util.regex.Matcher aggregate(Item item) {
        java.util.regex.Matcher m = AGGREGATE.matcher(item.path);
        return m.matches() ? m : null;
    }

    /** The entry paths (outermost first) the given paths go through on objects of the type. */
    private List<String> entryPaths(DynamicObjectType type, Collection<DynamicObject> objects, List<String> paths) {
        Set<String> result = new LinkedHashSet<>();
        for (String path : paths) {
            String[] segs = path.split("\\.");
            DynamicObjectType t = type;
            String prefix = "";
            for (int i = 0; i < segs.length - 1 && t != null; i++) {
                String p = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                IDataEntityProperty prop = t.getProperty(segs[i]);
                if (prop instanceof DynamicCollectionProperty) {
                    result.add(p);
                    t = ((DynamicCollectionProperty) prop).getItemType();
                    prefix = p;
                } else {
                    // a base-data reference: the entries of the object it points to give rows too
                    t = refType(t, segs[i], i == 0 ? objects : Collections.<DynamicObject>emptyList());
                    prefix = p;
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The type of the objects the reference property points to, or null. */
    private DynamicObjectType refType(DynamicObjectType type, String prop, Collection<DynamicObject> objects) {
        String ref = refEntity(type, prop);
        if (ref != null) {
            return typeOf(ref);
        }
        for (DynamicObject o : objects) {
            DynamicObject target = deref(o, prop);
            if (target != null) {
                return target.getDynamicObjectType();
            }
        }
        return null;
    }

    /** The object the reference property of obj points to, or null. */
    private DynamicObject deref(DynamicObject obj, String prop) {
        Object v = valueOf(obj, prop);
        if (v == null || v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return v instanceof DynamicObject ? (DynamicObject) v : null;
        }
        String ref = refEntity(obj, prop);
        Map<Object, DynamicObject> table = ref == null ? null : tables.get(key(ref));
        return ref == null ? findAnywhere(v) : table == null ? null : table.get(pk(v));
    }

    /** The object at the path: the root, a bound entry row, or an object a reference on the way points to. */
    private DynamicObject ownerOf(DynamicObject root, Map<String, DynamicObject> combo, String path) {
        if (path.isEmpty() || combo.containsKey(path)) {
            return path.isEmpty() ? root : combo.get(path);
        }
        int dot = path.lastIndexOf('.');
        DynamicObject parent = ownerOf(root, combo, dot < 0 ? "" : path.substring(0, dot));
        return parent == null ? null : deref(parent, path.substring(dot + 1));
    }

    /** One context per combination of the rows of the selected entries (an entry without rows gives one). */
    private List<Context> contexts(DynamicObject root, List<String> entryPaths) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String ep : entryPaths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = ep.lastIndexOf('.');
            String parentPath = dot < 0 ? "" : ep.substring(0, dot);
            String prop = dot < 0 ? ep : ep.substring(dot + 1);
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObject owner = ownerOf(root, combo, parentPath);
                Object v = owner == null ? null : valueOf(owner, prop);
                List<DynamicObject> rows = v instanceof DynamicObjectCollection
                        ? (DynamicObjectCollection) v : Collections.<DynamicObject>emptyList();
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> m = new HashMap<>(combo);
                    m.put(ep, null);
                    next.add(m);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> m = new HashMap<>(combo);
                    m.put(ep, row);
                    next.add(m);
                }
            }
            combos = next;
        }
        List<Context> list = new ArrayList<>();
        for (Map<String, DynamicObject> combo : combos) {
            list.add(new Context(root, combo));
        }
        return list;
    }

    /** The result of a query: the field names and the rows' values. */
    public static final class QueryResult {
        public final String entityName;
        public final List<String> names;
        public final List<Object[]> rows;

        QueryResult(String entityName, List<String> names, List<Object[]> rows) {
            this.entityName = entityName;
            this.names = names;
            this.rows = rows;
        }
    }

    /**
     * Runs a query: flat rows with the select list's fields (one per entry row when an entry field is
     * selected), those passing the filters, ordered and cut to top rows (top < 0: all).
     */
    public synchronized QueryResult query(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                          int top) {
        return query(entityName, selectFields, filters, orderBy, 0, top);
    }

    /**
     * Runs a query: flat rows with the select list's fields (one per entry row when an entry field is
     * selected), those passing the filters, ordered, from row start on and at most limit rows (limit < 0: all).
     * Aggregates in the select list ("count(1) as n", "sum(amount)") give one row per group of the other items.
     */
    public synchronized QueryResult query(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                          int start, int limit) {
        syncTable(entityName);
        DynamicObjectType type = typeOf(entityName);
        List<Item> items = parseSelect(selectFields);
        Map<Object, DynamicObject> table = tables.get(key(entityName));
        Collection<DynamicObject> objects = table == null ? Collections.<DynamicObject>emptyList() : table.values();
        List<String> selectPaths = new ArrayList<>();
        boolean aggregated = false;
        for (Item it : items) {
            java.util.regex.Matcher m = aggregate(it);
            if (m != null) {
                aggregated = true;
                if (m.group(3).matches("[A-Za-z_][\\w.]*")) {
                    selectPaths.add(m.group(3));
                }
            } else {
                selectPaths.add(it.path);
            }
        }
        List<String> entries = entryPaths(type, objects, selectPaths);
        List<String[]> orders = parseOrder(orderBy);
        List<Context> matched = new ArrayList<>();
        for (DynamicObject obj : objects) {
            for (Context ctx : contexts(obj, entries)) {
                if (passes(ctx, filters)) {
                    matched.add(ctx);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (Item it : items) {
            names.add(it.alias);
        }
        List<Object[]> rows = new ArrayList<>();
        if (aggregated) {
            rows = aggregateRows(items, matched);
            sortRows(rows, names, orders);
        } else {
            if (!orders.isEmpty()) {
                Map<Context, Object[]> keys = new IdentityHashMap<>();
                for (Context c : matched) {
                    Object[] k = new Object[orders.size()];
                    for (int i = 0; i < k.length; i++) {
                        k[i] = plain(first(resolve(c, orders.get(i)[0])));
                    }
                    keys.put(c, k);
                }
                matched.sort((a, b) -> compareKeys(keys.get(a), keys.get(b), orders));
            }
            boolean[] refs = new boolean[items.size()];
            for (int i = 0; i < items.size(); i++) {
                refs[i] = isReferenceId(entityName, type, items.get(i).path);
            }
            for (Context c : matched) {
                if (limit >= 0 && rows.size() >= (long) start + limit) {
                    break;
                }
                Object[] row = new Object[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    row[i] = plain(first(resolve(c, items.get(i).path)));
                    if (row[i] == null && refs[i]) {
                        // an empty base-data reference reads as id 0, as its column holds
                        row[i] = 0L;
                    }
                }
                rows.add(row);
            }
        }
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new QueryResult(entityName, names, new ArrayList<>(rows.subList(from, to)));
    }

    /**
     * Whether the selected path reads the id of a base-data reference ("parent", "parent.id", "entry.member")
     * kept in the entity's (entry's) table: its column there is the reference id column "f" + property + "id",
     * which holds 0 when the reference is empty.
     */
    private static boolean isReferenceId(String entityName, DynamicObjectType type, String path) {
        String[] segs = path.trim().split("\\.");
        int end = segs.length;
        if (end > 1 && "id".equalsIgnoreCase(segs[end - 1])) {
            end--;
        }
        int start = end > 1 && segs[0].equalsIgnoreCase(entityName) ? 1 : 0;
        DynamicObjectType t = type;
        StringBuilder owner = new StringBuilder(entityName);
        for (int i = start; i < end - 1; i++) {
            IDataEntityProperty p = t == null ? null : t.getProperty(segs[i]);
            if (!(p instanceof DynamicCollectionProperty)) {
                return false;
            }
            t = ((DynamicCollectionProperty) p).getItemType();
            owner.append('.').append(segs[i]);
        }
        String prop = segs[end - 1];
        if ("id".equalsIgnoreCase(prop) || t == null) {
            return false;
        }
        if (t.getProperty(prop) instanceof DynamicCollectionProperty) {
            return false;
        }
        OrmTables.Table table = owner.indexOf(".") < 0 ? OrmTables.tableOf(entityName)
                : OrmTables.entryTableOf(owner.toString());
        String col = table == null ? null : OrmTables.column(table, prop);
        return col != null && col.equalsIgnoreCase("f" + prop + "id")
                && Integer.valueOf(java.sql.Types.BIGINT).equals(table.types.get(col));
    }

    /** One row per group of the plain items' values, with the aggregates worked out over the group. */
    private List<Object[]> aggregateRows(List<Item> items, List<Context> matched) {
        Map<List<Object>, List<Context>> groups = new LinkedHashMap<>();
        for (Context c : matched) {
            List<Object> key = new ArrayList<>();
            for (Item it : items) {
                key.add(aggregate(it) == null ? plain(first(resolve(c, it.path))) : null);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        }
        if (groups.isEmpty()) {
            boolean plainItems = false;
            for (Item it : items) {
                plainItems |= aggregate(it) == null;
            }
            if (!plainItems) {
                List<Object> none = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    none.add(null);
                }
                groups.put(none, new ArrayList<>());
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Context>> g : groups.entrySet()) {
            Object[] row = g.getKey().toArray();
            for (int i = 0; i < items.size(); i++) {
                java.util.regex.Matcher m = aggregate(items.get(i));
                if (m != null) {
                    row[i] = aggregateValue(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null, m.group(3),
                            g.getValue());
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private Object aggregateValue(String fn, boolean distinct, String arg, List<Context> group) {
        boolean all = arg.isEmpty() || "*".equals(arg) || arg.matches("-?\\d+");
        List<Object> values = new ArrayList<>();
        for (Context c : group) {
            Object v = all ? Integer.valueOf(1) : plain(first(resolve(c, arg)));
            if (v != null) {
                values.add(v);
            }
        }
        if (distinct) {
            values = new ArrayList<>(new LinkedHashSet<>(values));
        }
        switch (fn) {
            case "count":
                return (long) values.size();
            case "sum":
            case "avg": {
                if (values.isEmpty()) {
                    return null;
                }
                BigDecimal sum = BigDecimal.ZERO;
                for (Object v : values) {
                    sum = sum.add(new BigDecimal(v.toString()));
                }
                return "sum".equals(fn) ? sum
                        : sum.divide(BigDecimal.valueOf(values.size()), 10, java.math.RoundingMode.HALF_UP);
            }
            default: {
                Object best = null;
                for (Object v : values) {
                    int cmp = best == null ? 1 : compareValues(v, best);
                    if ("max".equals(fn) ? cmp > 0 : best == null || cmp < 0) {
                        best = v;
                    }
                }
                return best;
            }
        }
    }

    /** Orders result rows by the named fields (an order field not in the row orders nothing). */
    private static void sortRows(List<Object[]> rows, List<String> names, List<String[]> orders) {
        if (orders.isEmpty()) {
            return;
        }
        int[] idx = new int[orders.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = names.indexOf(orders.get(i)[0]);
        }
        rows.sort((a, b) -> {
            Object[] ka = new Object[idx.length];
            Object[] kb = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                ka[i] = idx[i] < 0 ? null : a[idx[i]];
                kb[i] = idx[i] < 0 ? null : b[idx[i]];
            }
            return compareKeys(ka, kb, orders);
        });
    }

    /** How many objects (rows, when entry fields are filtered) pass the filters. */
    public synchronized int count(String entityName, QFilter[] filters) {
        syncTable(entityName);
        Map<Object, DynamicObject> table = tables.get(key(entityName));
        if (table == null) {
            return 0;
        }
        int n = 0;
        for (DynamicObject o : table.values()) {
            if (matchesAny(o, filters)) {
                n++;
            }
        }
        return n;
    }

    /** The ids of the objects passing the filters. */
    public synchronized List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        QueryResult r = query(entityName, "id", filters, orderBy, -1);
        List<Object> ids = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (Object[] row : r.rows) {
            if (seen.add(row[0])) {
                if (top >= 0 && ids.size() >= top) {
                    break;
                }
                ids.add(row[0]);
            }
        }
        return ids;
    }

    public synchronized boolean exists(String entityName, QFilter[] filters) {
        syncTable(entityName);
        Map<Object, DynamicObject> table = tables.get(key(entityName));
        if (table == null) {
            return false;
        }
        for (DynamicObject o : table.values()) {
            if (matchesAny(o, filters)) {
                return true;
            }
        }
        return false;
    }

    private static Object first(List<Object> values) {
        for (Object v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** A value as a query gives it: references as ids, texts in the current language. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> list = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return list;
        }
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            list.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "asc"});
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static int compareKeys(Object[] a, Object[] b, List<String[]> orders) {
        for (int i = 0; i < orders.size(); i++) {
            int c = compareValues(a[i], b[i]);
            if (c != 0) {
                return "desc".equals(orders.get(i)[1]) ? -c : c;
            }
        }
        return 0;
    }

    private void sortObjects(List<DynamicObject> objects, String orderBy) {
        List<String[]> orders = parseOrder(orderBy);
        if (orders.isEmpty()) {
            return;
        }
        Map<DynamicObject, Object[]> keys = new IdentityHashMap<>();
        for (DynamicObject o : objects) {
            Context c = new Context(o, Collections.<String, DynamicObject>emptyMap());
            Object[] k = new Object[orders.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = plain(first(resolve(c, orders.get(i)[0])));
            }
            keys.put(o, k);
        }
        objects.sort(Comparator.comparing(o -> keys.get(o), (a, b) -> compareKeys(a, b, orders)));
    }

    /** The type of a query's result rows, named after the entity, with the select list's fields. */
    public static DynamicObjectType resultType(String entityName, List<String> names) {
        DynamicObjectType t = new DynamicObjectType(entityName);
        for (String n : names) {
            t.addProperty(new DynamicSimpleProperty(n, Object.class, null));
        }
        return t;
    }
}
