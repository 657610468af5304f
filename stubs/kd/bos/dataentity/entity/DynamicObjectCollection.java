// Stand-in for the host platform's type kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry
// (or of a query result), all of one item type, belonging to a parent object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.dynamicObjectType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<? extends DynamicObject> rows) {
        this(itemType, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        if (dynamicObjectType == null && !isEmpty()) {
            dynamicObjectType = get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    public void setDynamicObjectType(DynamicObjectType itemType) {
        this.dynamicObjectType = itemType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Adds a new empty row of the item type and returns it. */
    public DynamicObject addNew() {
        if (dynamicObjectType == null) {
            dynamicObjectType = new DynamicObjectType();
        }
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        boolean changed = false;
        for (DynamicObject row : rows) {
            changed |= add(row);
        }
        return changed;
    }
}
