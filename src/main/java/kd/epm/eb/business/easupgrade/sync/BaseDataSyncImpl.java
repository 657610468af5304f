package kd.epm.eb.business.easupgrade.sync;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;

/**
 * Makes the local copy of a base-data table of the source budget system, read through the source
 * database's route ("eas" + id).
 */
public class BaseDataSyncImpl {

    private static final Log log = LogFactory.getLog(BaseDataSyncImpl.class);

    private static final DBRoute LOCAL = DBRoute.of("epm");

    /**
     * Copies the source table behind the given local table name; nothing is copied when the
     * source database has no such table.
     */
    public void startSync(long easdbid, String syncTable) {
        String sourceTable = EASDimUpgradeUtils.getSourceTable(easdbid, syncTable);
        // The route name is built from the id, e.g. 5 gives "eas5".
        DBRoute source = DBRoute.of("eas" + easdbid);
        // sourceTable is null when syncTable is not a copy name of this source database. In that
        // case nothing is dropped or created.
        if (sourceTable == null || !DB.exitsTable(source, sourceTable)) {
            log.info("eas sync: no source table for " + syncTable);
            return;
        }
        // An existing copy is dropped first so the create-as-select below can make it afresh.
        if (DB.exitsTable(LOCAL, syncTable)) {
            DB.execute(LOCAL, "drop table " + syncTable);
        }
        // The copy holds the source's columns and rows as they are at this moment.
        DB.execute(LOCAL, "create table " + syncTable + " as select * from " + sourceTable);
        log.info("eas sync: " + sourceTable + " copied to " + syncTable);
    }
}
