// Stand-in for the host platform's type kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** Several references to base data: rows each holding one reference (the ref base property). */
public class MulBasedataProp extends DynamicCollectionProperty {

    private IDataEntityProperty refBaseProp;

    public IDataEntityProperty getRefBaseProp() {
        return refBaseProp;
    }

    public void setRefBaseProp(IDataEntityProperty refBaseProp) {
        this.refBaseProp = refBaseProp;
    }
}
