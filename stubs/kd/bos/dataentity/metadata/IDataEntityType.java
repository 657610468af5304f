// Stand-in for the host platform's type kd.bos.dataentity.metadata.IDataEntityType: an entity's type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    LocaleString getDisplayName();

    String getAlias();

    Object createInstance();

    ISimpleProperty getPrimaryKey();
}
