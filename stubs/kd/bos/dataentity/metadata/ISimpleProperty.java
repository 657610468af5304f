// Stand-in for the host platform's type kd.bos.dataentity.metadata.ISimpleProperty: a property holding a plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    Object getDefaultValue();
}
