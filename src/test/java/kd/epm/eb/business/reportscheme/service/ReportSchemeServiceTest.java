/*
 * Saves a report scheme with three template-to-org records and reads them by sequence, number and
 * template. It then edits the scheme, deletes records of one range, changes the status and deletes
 * the scheme. Every call works on the fixed ids MODEL and SCHEME, so the steps depend on each
 * other in order. A second test checks that a unit one entry includes still finds its apply bill
 * when another entry excludes that unit.
 */
package kd.epm.eb.business.reportscheme.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.tree.EntityTreeFixture;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

/** Report schemes are saved with their template-to-org records, edited, narrowed and deleted. */
class ReportSchemeServiceTest {

    private static final Long MODEL = 10100L;
    private static final Long SCHEME = 10101L;

    /**
     * The helper always sets the id SCHEME, so a second call with another seq describes the same
     * scheme and is used to edit it.
     */
    private static TebScheme scheme(int seq) {
        TebScheme scheme = new TebScheme();
        scheme.setId(SCHEME);
        scheme.setNumber("RS-01");
        scheme.setName("Annual");
        scheme.setModelId(MODEL);
        scheme.setSeq(seq);
        scheme.setStatus("A");
        scheme.setCreatorId(10L);
        scheme.setCreateTime(new Date());
        return scheme;
    }

    private static DynamicObjectCollection records() {
        return ReportSchemeService.getInstance().queryRecordBySchemeId2(SCHEME);
    }

    @Test
    void schemesAndTheirRecordsAreSavedNarrowedAndDeleted() {
        ReportSchemeService service = ReportSchemeService.getInstance();
        TebScheme scheme = scheme(3);
        Date now = new Date();
        // The first and third records pass the template and then the org, with ranges "1" and "2".
        // The second uses the other constructor: org 10122 first, template 10112 near the end, and
        // template type "1".
        scheme.setAllocateRecords(Arrays.asList(
                new TebTemplateAssignOrg(null, 10111L, 10121L, "1", 10L, now, SCHEME, 1, "0"),
                new TebTemplateAssignOrg(null, 10122L, "1", 10L, now, SCHEME, 2, 10112L, "1"),
                new TebTemplateAssignOrg(null, 10113L, 10123L, "2", 10L, now, SCHEME, 3, "0")));
        service.saveScheme(scheme, true);

        // The max sequence of the model is the scheme's seq, 3.
        assertEquals(3, service.getMaxSeq(MODEL));
        assertTrue(service.exist(MODEL, "number", "RS-01", null));
        // The same number is not counted when the only match is the scheme id given as excluded.
        assertFalse(service.exist(MODEL, "number", "RS-01", SCHEME));
        // Filtering by template 10112 alone (org null) finds only the record built with the second
        // constructor.
        DynamicObjectCollection apply = service.queryReocrdBySchemeIdTemplateIdAndOrgId(SCHEME,
                Collections.singleton(10112L), null);
        assertEquals(1, apply.size());
        assertEquals("1", apply.get(0).getString("templatetype"));
        assertEquals(10122L, apply.get(0).getLong("org.id"));

        // editing keeps the sequence given when the scheme was created
        TebScheme edit = scheme(99);
        edit.setName("Annual plan");
        service.saveScheme(edit, false);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(SCHEME, "eb_rptscheme");
        assertEquals("Annual plan", saved.getString("name"));
        assertEquals(3, saved.getInt("schemeseq"));

        // records of range "1" other than the kept one go; range "2" stays
        long kept = records().get(0).getLong("id");
        // Of the range "1" records, all but the kept id go. That removes the template 10112 record
        // and leaves the first record and the range "2" record.
        service.deleteRecordByIdTemplateIdAndOrgId(SCHEME, null, null, Collections.singleton(kept), "1");
        DynamicObjectCollection left = records();
        assertEquals(2, left.size());
        assertEquals(kept, left.get(0).getLong("id"));
        assertEquals(10113L, left.get(1).getLong("template"));

        service.updateStatus("B", Collections.singletonList(SCHEME));
        assertEquals("B", service.querySchemeByModelId("status", MODEL).get(0).getString("status"));
        service.deleteSchemes(Collections.singletonList(SCHEME));
        assertFalse(QueryServiceHelper.exists("eb_rptscheme", new QFilter[]{new QFilter("id", "=", SCHEME)}));
        assertEquals(0, records().size());
        // With the only scheme gone, the max sequence falls back to 0.
        assertEquals(0, service.getMaxSeq(MODEL));
    }

    @Test
    void aUnitOneEntryIncludesFindsItsBillsThoughAnotherEntryExcludesIt() {
        EntityTreeFixture tree = new EntityTreeFixture("RS_EX");
        // One apply bill exists for scheme 10102, on unit E11.
        save("eb_bgapplybill", "applyscheme", 10102L, "org", tree.e11);
        TemplateEntityDto only = new TemplateEntityDto(1L, tree.e11);
        only.setEntityRange(RangeEnum.ONLY.getIndex());
        TemplateEntityDto all = new TemplateEntityDto(2L, tree.e1);
        all.setEntityRange(RangeEnum.ALL.getIndex());
        // The ALL entry on E1 would cover E11 but lists it as deleted. The ONLY entry still names
        // E11, so the bill is expected to be found.
        all.setDeleteEntity(Collections.singletonList(tree.e11));

        assertTrue(ReportSchemeService.getInstance().isExistApReport(10102L, Arrays.asList(only, all),
                ModelCacheContext.getOrCreate(tree.model), null));
    }
}
