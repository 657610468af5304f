// Stand-in for the host platform's type kd.bos.entity.AppMetadataCache.
package kd.bos.entity;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/** The applications known to the platform, by number; ids come from the metadata registry. */
public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null) {
            return null;
        }
        return new AppInfo(MetadataDao.getIdByNumber(appNumber, MetaCategory.App), appNumber);
    }
}
