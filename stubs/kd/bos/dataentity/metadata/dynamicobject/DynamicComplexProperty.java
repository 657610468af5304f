// Stand-in for the host platform's type kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty:
// a property holding a reference to another entity (a nested DynamicObject of the referenced type).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        super(null, DynamicObject.class, null);
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
