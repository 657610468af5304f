// Stand-in for the host platform's data model of an open form (implementation of IDataModel).
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * Holds one DynamicObject. Header fields are its values; an entry field given with a row is found
 * in the entry whose row type has it (or, for a field not seen yet, the entry last worked on).
 */
public class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    private int initDepth;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** A model holding a new, empty object of the entity. */
    public FormDataModel(String entityNumber) {
        this(new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber)));
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type instanceof MainEntityType) {
            return (MainEntityType) type;
        }
        return EntityMetadataCache.getDataEntityType(type.getName());
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The include-entry flag is ignored and the one held object is returned either way. The
     * platform model instead uses the flag to make sure the entry rows are loaded into the object
     * it returns.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = dataEntity.getDynamicObjectType().getProperty(name);
        if (p != null) {
            return p;
        }
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type instanceof EntityType) {
            return ((EntityType) type).getAllFields().get(name);
        }
        return null;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        if (row < 0) {
            return dataEntity.get(name);
        }
        String entry = entryOf(name);
        if (entry == null) {
            return dataEntity.get(name);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(name);
    }

    /**
     * The value is written straight into the object and no property-change event reaches form
     * plugins. The platform model does notify plugins of the change, unless it is in init mode.
     */
    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        if (row < 0) {
            dataEntity.set(name, value);
            return;
        }
        String entry = entryOf(name);
        if (entry == null) {
            dataEntity.set(name, value);
            return;
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        if (r == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
        }
        r.set(name, value);
    }

    /** The entry whose rows have the field, else the entry last worked on; null for header fields. */
    private String entryOf(String name) {
        if (dataEntity.getDynamicObjectType().getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item != null && item.getProperty(name) != null) {
                    return p.getName();
                }
            }
        }
        return lastEntry;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        lastEntry = entryKey;
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = createNewEntryRow(entryKey);
        }
        return out;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] out = batchCreateNewEntryRow(entryKey, values.getCount());
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < out.length; i++) {
            for (String field : values.getFields()) {
                rows.get(out[i]).set(field, values.getValue(field, i));
            }
        }
        return out;
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row + 1, rows.size()));
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject r = rows.addNew();
            rows.remove(rows.size() - 1);
            rows.add(at + i, r);
            out[i] = at + i;
        }
        return out;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /**
     * Here init mode only counts how deep the begin/end calls are nested. The platform model also
     * uses it to hold back change events, but this stub raises none either way.
     */
    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isInit() {
        return initDepth > 0;
    }
}
