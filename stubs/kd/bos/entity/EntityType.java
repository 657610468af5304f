// Stand-in for the host platform's type kd.bos.entity.EntityType.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;

/** An entity type of a form (the main entity or an entry): gives its entries and fields. */
public class EntityType extends DynamicObjectType {


    public EntityType(String name) {
        super(name);
    }

    /** Entries registered on an entity type are entry types themselves. */
    @Override
    public synchronized DynamicObjectType getOrAddEntryType(String entryName) {
        IDataEntityProperty p = getProperties().get(entryName);
        if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
            return asEntityType((DynamicCollectionProperty) p);
        }
        EntryType itemType = new EntryType(entryName);
        itemType.setParent(this);
        if (p instanceof DynamicCollectionProperty) {
            // a declared collection (e.g. a multi-select base-data field) keeps its kind and gets its row type
            ((DynamicCollectionProperty) p).setItemType(itemType);
        } else {
            addProperty(newEntryProperty(entryName, itemType));
        }
        return itemType;
    }

    /** Entries of an entity type are entry properties. */
    @Override
    protected DynamicCollectionProperty newEntryProperty(String entryName, DynamicObjectType itemType) {
        return new EntryProp(entryName, itemType);
    }

    /** The item type of an entry property as an entity type (plain item types are taken over). */
    private EntityType asEntityType(DynamicCollectionProperty p) {
        DynamicObjectType item = p.getItemType();
        if (item instanceof EntityType) {
            return (EntityType) item;
        }
        EntryType entry = new EntryType(item.getName());
        entry.setAlias(item.getAlias());
        entry.setParent(this);
        for (IDataEntityProperty ip : item.getProperties()) {
            entry.getProperties().add(ip);
        }
        p.setItemType(entry);
        return entry;
    }

    /** References of an entity type are base-data properties of the referenced entity. */
    @Override
    protected DynamicComplexProperty newReferenceProperty(String propName, DynamicObjectType refType) {
        BasedataProp p = new BasedataProp();
        p.setName(propName);
        p.setAlias("f" + propName);
        p.setComplexType(refType);
        p.setBaseEntityId(refType == null ? null : refType.getName());
        return p;
    }

    /**
     * A reference beside a field "<name>classtype" ("member"/"memberclasstype", "member1"/"memberclasstype1") is an
     * item-class field: each row names in that field the entity its reference points to.
     */
    @Override
    public synchronized void learnProperty(String propName, Object value) {
        super.learnProperty(propName, value);
        if (propName == null || propName.indexOf('.') >= 0) {
            return;
        }
        int end = propName.length();
        while (end > 0 && Character.isDigit(propName.charAt(end - 1))) {
            end--;
        }
        String head = propName.substring(0, end);
        boolean isType = head.endsWith("classtype");
        String ref = isType ? head.substring(0, head.length() - "classtype".length()) + propName.substring(end) : propName;
        String typeName = isType ? propName : head + "classtype" + propName.substring(end);
        IDataEntityProperty refProp = getProperties().get(ref);
        if (refProp != null && !(refProp instanceof ItemClassProp) && getProperties().get(typeName) != null) {
            ItemClassTypeProp typeProp = new ItemClassTypeProp();
            typeProp.setName(typeName);
            typeProp.setAlias("f" + typeName);
            addProperty(typeProp);
            ItemClassProp itemClass = new ItemClassProp();
            itemClass.setName(ref);
            itemClass.setAlias("f" + ref);
            itemClass.setTypePropName(typeName);
            addProperty(itemClass);
        }
    }

    /** This entity and all its entries (at any depth), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> out = new LinkedHashMap<>();
        collect(this, out);
        return out;
    }

    private static void collect(EntityType type, Map<String, EntityType> out) {
        out.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                collect(type.asEntityType((DynamicCollectionProperty) p), out);
            }
        }
    }

    /** Every field (not entry) of this entity and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && !out.containsKey(p.getName())) {
                    out.put(p.getName(), p);
                }
            }
        }
        return out;
    }

    /** Adds a property; kept for callers that register field properties one by one. */
    public void registerField(DynamicProperty property) {
        addProperty(property);
    }
}
