// Stand-in for the host platform's type kd.bos.entity.property.ItemClassProp.
package kd.bos.entity.property;

/** A reference to base data whose entity is named by another field (the type property). */
public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
