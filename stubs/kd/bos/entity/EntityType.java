// Stand-in for the host platform's type kd.bos.entity.EntityType.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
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

    /** The "classtype" of a class-type field's name, with the digits that may follow it. */
    private static final Pattern CLASS_TYPE = Pattern.compile("classtype(\\d*)$");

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
        return super.getOrAddEntryType(entryName);
    }

    /** The rows of an entity type's entries are entry types. */
    @Override
    protected DynamicObjectType newItemType(String entryName) {
        return new EntryType(entryName);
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
     * item-class field: each row names in that field the entity its reference points to. The pair is made when
     * the second of the two fields is first learned.
     */
    @Override
    public void learnProperty(String propName, Object value) {
        int known = getProperties().size();
        super.learnProperty(propName, value);
        if (getProperties().size() == known) {
            return;
        }
        String ref = CLASS_TYPE.matcher(propName).replaceFirst("$1");
        String typeName = DynamicObject.classTypeName(ref);
        if (getProperties().get(ref) != null && getProperties().get(typeName) != null) {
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
