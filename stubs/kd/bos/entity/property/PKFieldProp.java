// Stand-in for the host platform's type kd.bos.entity.property.PKFieldProp.
package kd.bos.entity.property;

/** A field that can hold an entity's primary key. */
public class PKFieldProp extends FieldProp {
}
