/*
 * Tests the column-configuration service of apply templates against stored rows. A second
 * saveColCfg for the same template must replace the first save's rows rather than add to them.
 * Each column's audit-trail rows are read back grouped by form type and column key, and deletes
 * clears the template.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;

class ApplyTemplateColCfgServiceTest {

    /**
     * Builds a writable column row for one template and form type. The trailing strings are read
     * in pairs of use code, then member number, so passing useA, "M1", useB, "M2" yields two
     * audit-trail rows. An odd count makes trails[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static ApplyTemplateColCfgEntity col(long templateId, String key, FormTypeEnum form, String... trails) {
        ApplyTemplateColCfgEntity e = new ApplyTemplateColCfgEntity();
        e.setApplytemplateid(templateId);
        e.setColkey(key);
        e.setFormtype(form.getCode());
        e.setEdittype(ColCfgPropEnum.WRITE.getValue());
        List<ApplyTemplateAtCfgEntity> at = new ArrayList<>();
        for (int i = 0; i < trails.length; i += 2) {
            ApplyTemplateAtCfgEntity t = new ApplyTemplateAtCfgEntity();
            t.setAuditTrailUse(trails[i]);
            t.setAuditTrailMemNum(trails[i + 1]);
            at.add(t);
        }
        e.setAtCfgEntities(at);
        return e;
    }

    @Test
    void saveReplacesTheTemplatesRowsAndAuditTrailsAreReadPerUse() {
        ApplyTemplateColCfgService service = ApplyTemplateColCfgService.getInstance();
        long tpl = 8_440_001L;
        // Seeds row h_old, which the next save for the same template id must drop.
        service.saveColCfg(Arrays.asList(col(tpl, "h_old", FormTypeEnum.APPLY)), tpl);
        // h_amt appears twice, once per form type, so a column key alone does not identify a row;
        // h_plain has no audit trails.
        service.saveColCfg(Arrays.asList(
                col(tpl, "h_amt", FormTypeEnum.APPLY,
                        AuditTrailUseEnum.SPLIT_PROPORTION.getCode(), "AT_Ratio",
                        AuditTrailUseEnum.ADJUST_LEAF.getCode(), "AT_Adj",
                        AuditTrailUseEnum.ADJUST_NON_LEAF.getCode(), "AT_Share"),
                col(tpl, "h_plain", FormTypeEnum.APPLY),
                col(tpl, "h_amt", FormTypeEnum.SPLIT, AuditTrailUseEnum.ADJUST_LEAF.getCode(), "AT_Split")), tpl);

        List<ApplyTemplateColCfgEntity> stored = service.getColCfgListByTemplateIdFromDB(tpl);
        // Three is the second save's row count, so nothing from the first save survives.
        assertEquals(3, stored.size());
        assertTrue(stored.stream().noneMatch(e -> "h_old".equals(e.getColkey())));
        assertEquals(3, stored.stream().filter(e -> "h_amt".equals(e.getColkey())
                && FormTypeEnum.APPLY.getCode().equals(e.getFormtype())).findFirst().get().getAtCfgEntities().size());

        // The APPLY map is keyed by column key and excludes the SPLIT row of h_amt. Each use code
        // fills its own field: split proportion goes to ratio, adjust leaf to adjust, and adjust
        // non-leaf to share.
        Map<String, ApplyTemplateAtAllCfgEntity> apply = service
                .queryColAuditTrailAllCfgByTemplateId(Collections.singleton(tpl), FormTypeEnum.APPLY).get(tpl);
        assertEquals(2, apply.size());
        assertEquals("AT_Ratio", apply.get("h_amt").getRatioMembNum());
        assertEquals("AT_Adj", apply.get("h_amt").getAdjustMembNum());
        assertEquals("AT_Share", apply.get("h_amt").getShareMembNum());
        // A column without trails still gets an entry, with null members.
        assertNull(apply.get("h_plain").getAdjustMembNum());
        // The SPLIT form reads its own h_amt row, so its adjust member is AT_Split, not AT_Adj.
        assertEquals("AT_Split", service.queryColAuditTrailAllCfgByTemplateId(Collections.singleton(tpl),
                FormTypeEnum.SPLIT).get(tpl).get("h_amt").getAdjustMembNum());
        // An empty template set gives an empty result rather than an error.
        assertTrue(service.queryColAuditTrailCfgByTemplateId(Collections.emptySet(), FormTypeEnum.APPLY).isEmpty());

        // After deletes, both the direct store read and the per-form map must come back empty.
        service.deletes(new HashSet<>(Collections.singletonList(tpl)));
        assertTrue(service.getColCfgListByTemplateIdFromDB(tpl).isEmpty());
        assertTrue(service.queryColCfgMapByTemplateId(tpl, FormTypeEnum.APPLY).isEmpty());
    }
}
