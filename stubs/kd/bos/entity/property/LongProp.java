// Stand-in for the host platform's type kd.bos.entity.property.LongProp.
package kd.bos.entity.property;

/** A long-integer field (ids and references to ids). */
public class LongProp extends PKFieldProp {

    public LongProp() {
        setPropertyType(Long.class);
    }
}
