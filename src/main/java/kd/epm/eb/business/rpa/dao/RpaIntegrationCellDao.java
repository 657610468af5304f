package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cell mappings of the sheets of an RPA integration (eb_rpa_integration_cell): one row per
 * integration and sheet, holding the mapping as JSON.
 */
public class RpaIntegrationCellDao {

    private static final String ENTITY_NAME = "eb_rpa_integration_cell";

    private static final RpaIntegrationCellDao INSTANCE = new RpaIntegrationCellDao();

    public static RpaIntegrationCellDao getInstance() {
        return INSTANCE;
    }

    private RpaIntegrationCellDao() {
    }

    /**
     * Saves the mapping of a sheet, replacing the one saved before.
     */
    public void save(Long rpaIntegrationId, Long sheetId, String mappingJson, boolean hasMapping, String enumFieldConfig) {
        // Keyed by integration and sheet, so saving again updates that row instead of adding
        // another.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id,rpaintegration,sheet,mapping,hasmapping,enumfieldconfig",
                new QFilter("rpaintegration", "=", rpaIntegrationId).and(new QFilter("sheet", "=", sheetId)).toArray());
        // No row yet: a new one takes the two keys. The keys of an existing row are left as they
        // are.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            row.set("rpaintegration", rpaIntegrationId);
            row.set("sheet", sheetId);
        }
        // All three values are overwritten on every save, a null one included.
        row.set("mapping", mappingJson);
        row.set("hasmapping", hasMapping);
        row.set("enumfieldconfig", enumFieldConfig);
        // Each call saves its one row alone.
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
