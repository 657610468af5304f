/*
 * Tests the dimension-configuration service of apply templates. The cases cover reading statistics
 * dimensions for one or several templates, deleting by use type or by template, and saving and
 * reading the data-init settings. Rows are written directly through SaveServiceHelper, so the
 * service reads them as stored data.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDataInitCfgEntity;

class ApplyTemplateDimCfgServiceTest {

    /**
     * Saves one dimension row for a template with the given use type.
     */
    private static void dimCfg(long template, String dim, DimUseTypeEnum use) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_dimcfg");
        row.set("applytemplateid", template);
        row.set("dimnum", dim);
        row.set("usetype", use.getValue());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void statisticsDimensionsAndTheDataInitSettingsOfATemplate() {
        long t1 = 8_610_001L;
        long t2 = 8_610_002L;
        dimCfg(t1, "Entity", DimUseTypeEnum.STATISTICS);
        dimCfg(t1, "Account", DimUseTypeEnum.STATISTICS);
        // Entity is saved twice, and both reads below must count it once.
        dimCfg(t1, "Entity", DimUseTypeEnum.STATISTICS);
        // Business-plan rows are not statistics dimensions and must stay out of both reads.
        dimCfg(t1, "Project", DimUseTypeEnum.BUSINESS_PLAN);
        dimCfg(t2, "Project", DimUseTypeEnum.BUSINESS_PLAN);
        ApplyTemplateDimCfgService service = ApplyTemplateDimCfgService.getInstance();

        assertEquals(new HashSet<>(Arrays.asList("Entity", "Account")), service.getStatisticsDimCfg(t1));
        Map<Long, List<String>> both = service.getStatisticsDimCfg(Arrays.asList(t1, t2));
        // The per-template list also holds only two names despite the duplicate Entity row.
        assertEquals(2, both.get(t1).size());
        // t2 has only a business-plan row, so it maps to an empty list, not to null.
        assertTrue(both.get(t2).isEmpty());

        // Deleting by use type removes t1's three statistics rows and keeps its Project row, which
        // leaves one row.
        service.delete(t1, DimUseTypeEnum.STATISTICS);
        assertTrue(service.getStatisticsDimCfg(t1).isEmpty());
        assertEquals(1, QueryServiceHelper.query("eb_applytemplate_dimcfg", "id",
                new QFilter[]{new QFilter("applytemplateid", "=", t1)}).size());
        // deletes removes every row of the listed templates, whatever their use type.
        service.deletes(new HashSet<>(Arrays.asList(t1, t2)));
        assertTrue(service.getDimCfgListByTemplateIds(Arrays.asList(t1, t2)).isEmpty());

        ApplyTemplateDataInitCfgEntity cfg = new ApplyTemplateDataInitCfgEntity();
        cfg.setColumnKeys(new HashSet<>(Arrays.asList("h_amount")));
        cfg.setDimIds(new HashSet<>(Arrays.asList(11L, 12L)));
        // The same entity object is saved twice with new dim ids; the second save must overwrite
        // the first, leaving one row.
        service.saveDataInitCfg(t1, cfg);
        cfg.setDimIds(new HashSet<>(Arrays.asList(13L)));
        service.saveDataInitCfg(t1, cfg);
        assertEquals(1, QueryServiceHelper.query("eb_applytemplate_dataicfg", "id",
                new QFilter[]{new QFilter("applytemplateid", "=", t1)}).size());
        // The read-back holds the second save's dim id 13 and the column key that both saves
        // shared.
        ApplyTemplateDataInitCfgEntity read = service.getApplyTemplateDataInitCfgEntity(t1);
        assertEquals(new HashSet<>(Arrays.asList(13L)), read.getDimIds());
        assertEquals(new HashSet<>(Arrays.asList("h_amount")), read.getColumnKeys());
    }
}
