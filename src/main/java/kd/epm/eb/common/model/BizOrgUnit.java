package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The organisation a business document belongs to: the entity (or org) object, with its id, number and name.
 */
public class BizOrgUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private DynamicObject object;
    private Long id;
    private String number;
    private String name;

    public BizOrgUnit(String entityNumber, DynamicObject object) {
        this.entityNumber = entityNumber;
        this.object = object;
        if (object != null) {
            // Id, number and name are read once here. Later changes to the object do not update
            // them.
            this.id = object.getLong("id");
            this.number = object.getString("number");
            this.name = object.getString("name");
        }
    }

    public BizOrgUnit(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject getObject() {
        return object;
    }

    public Long getId() {
        return id;
    }

    /** The org of the unit: the org the entity member points to ("org" field), else the unit itself. */
    public Long getOrgId() {
        if (object != null) {
            // "org" may hold a loaded object or a bare id.
            Object org = object.get("org");
            if (org instanceof DynamicObject) {
                return ((DynamicObject) org).getLong("id");
            }
            // An id of 0 counts as no org and falls through to the unit's own id.
            if (org instanceof Number && ((Number) org).longValue() != 0L) {
                return ((Number) org).longValue();
            }
        }
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
