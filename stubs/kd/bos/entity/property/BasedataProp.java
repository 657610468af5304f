// Stand-in for the host platform's type kd.bos.entity.property.BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A reference to base data: the referenced entity, the property holding the referenced id, and
 * the referenced entity's number and display properties.
 */
public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;
    private String numberProp = "number";
    private String displayProp = "name";

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    private IDataEntityProperty refProperty(String name) {
        DynamicObjectType type = getComplexType();
        return type == null || name == null ? null : type.getProperty(name);
    }

    /** The referenced entity's number property, or null when the type does not know it. */
    public IDataEntityProperty getNumbProp() {
        return refProperty(numberProp);
    }

    /** The referenced entity's display property, or null when the type does not know it. */
    public IDataEntityProperty getDispProp() {
        return refProperty(displayProp);
    }
}
