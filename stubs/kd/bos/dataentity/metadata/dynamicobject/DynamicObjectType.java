// Stand-in for the host platform's type kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType:
// an entity type (its name and properties). Properties not registered beforehand are added when a value is
// first set under their name, so an object takes whatever fields its callers give it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The type this one is an entry of (null for a main entity). */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    /** The primary key property "id" (registered as a Long property when not known yet). */
    @Override
    public synchronized ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        if (p instanceof ISimpleProperty) {
            return (ISimpleProperty) p;
        }
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, null);
        addProperty(id);
        return id;
    }

    /** Adds (or replaces) a property of this type. */
    public synchronized void addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        properties.add(property);
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicProperty registerProperty(String propName, Class<?> type, Object defaultValue, boolean dbIgnore) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(propName, type, defaultValue);
        p.setDbIgnore(dbIgnore);
        addProperty(p);
        return p;
    }

    /** The entry type of the named collection property, registering the entry when it is not known yet. */
    public synchronized DynamicObjectType getOrAddEntryType(String entryName) {
        IDataEntityProperty p = properties.get(entryName);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
            return ((DynamicCollectionProperty) p).getItemType();
        }
        DynamicObjectType itemType = newItemType(entryName);
        itemType.setParent(this);
        if (p instanceof DynamicCollectionProperty) {
            // a declared collection (e.g. a multi-select base-data field) keeps its kind and gets its row type
            ((DynamicCollectionProperty) p).setItemType(itemType);
        } else {
            addProperty(newEntryProperty(entryName, itemType));
        }
        return itemType;
    }

    /** The row type of a new entry of this type (an entity type makes it an entry type). */
    protected DynamicObjectType newItemType(String entryName) {
        return new DynamicObjectType(entryName);
    }

    /** The property of a new entry of this type (an entity type makes it an entry property). */
    protected DynamicCollectionProperty newEntryProperty(String entryName, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(entryName, itemType);
    }

    /** The property of a new reference of this type (an entity type makes it a base-data property). */
    protected DynamicComplexProperty newReferenceProperty(String propName, DynamicObjectType refType) {
        return new DynamicComplexProperty(propName, refType);
    }

    /** Records a property first met as a value set on an object of this type. */
    public void learnProperty(String propName, Object value) {
        if (propName == null || propName.indexOf('.') >= 0) {
            return;
        }
        if (!(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)
                && properties.get(propName) != null) {
            return;
        }
        learn(propName, value);
    }

    private synchronized void learn(String propName, Object value) {
        IDataEntityProperty p = properties.get(propName);
        if (value instanceof DynamicObjectCollection) {
            if (!(p instanceof DynamicCollectionProperty)) {
                DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
                if (itemType == null) {
                    itemType = new DynamicObjectType(propName);
                    itemType.setParent(this);
                }
                addProperty(newEntryProperty(propName, itemType));
            }
        } else if (value instanceof DynamicObject) {
            if (!(p instanceof DynamicComplexProperty)) {
                addProperty(newReferenceProperty(propName, ((DynamicObject) value).getDynamicObjectType()));
            } else if (((DynamicComplexProperty) p).getComplexType() == null) {
                ((DynamicComplexProperty) p).setComplexType(((DynamicObject) value).getDynamicObjectType());
            }
        } else if (p == null) {
            addProperty(new DynamicSimpleProperty(propName, value == null ? Object.class : value.getClass(), null));
        }
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
