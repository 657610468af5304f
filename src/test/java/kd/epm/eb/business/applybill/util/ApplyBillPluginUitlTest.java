/*
 * Tests two static helpers of the apply bill plugin utility. The first group shows how per-column
 * edit and aggregate settings, keyed by column key, select the editable and summable columns and
 * set each column's enable and visible flags. The second shows how rollBackVal adds a row's
 * current values onto recorded changes in place.
 */
package kd.epm.eb.business.applybill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;

class ApplyBillPluginUitlTest {

    /**
     * Every column starts enabled and visible, so the assertions after setColumnBaseStatus show
     * only what the settings changed.
     */
    private static <T extends BaseColumn> T column(T c, String key, ColumnEnum type, FieldTypeEnum field) {
        c.setKey(key);
        c.setType(type);
        c.setFieldtype(field);
        c.setEnable(true);
        c.setBaseVisible(true);
        return c;
    }

    @Test
    void columnSettingsDecideWhatTheApproverMayEditAndSum() {
        BaseColumn org = column(new BaseColumn(), "h_org", ColumnEnum.Dimension, FieldTypeEnum.BaseDataField);
        BaseColumn amount = column(new BaseColumn(), "h_amount", ColumnEnum.Measure, FieldTypeEnum.NumberField);
        BaseColumn note = column(new BaseColumn(), "h_note", ColumnEnum.Text, FieldTypeEnum.TextField);
        NumberColumn total = column(new NumberColumn(), "h_total", ColumnEnum.NumberC, FieldTypeEnum.NumberField);
        total.setFormula("[h_amount]*2");
        BaseColumn secret = column(new BaseColumn(), "h_secret", ColumnEnum.Text, FieldTypeEnum.TextField);
        List<BaseColumn> columns = Arrays.asList(org, amount, note, total, secret);
        Map<String, ColCfgPropEnum> edit = new HashMap<>();
        edit.put("h_org", ColCfgPropEnum.WRITE);
        edit.put("h_amount", ColCfgPropEnum.WRITE);
        edit.put("h_note", ColCfgPropEnum.READONLY);
        edit.put("h_secret", ColCfgPropEnum.HIDE);
        Map<String, ColCfgPropEnum> agg = new HashMap<>();
        agg.put("h_amount", ColCfgPropEnum.AGGREGATE);
        agg.put("h_note", ColCfgPropEnum.AGGREGATE);

        // h_org is marked WRITE and h_note AGGREGATE as well, yet only the measure column h_amount
        // is expected from each call.
        assertEquals(Collections.singleton("h_amount"), ApplyBillPluginUitl.getModifKeysFromTempBaseConfig(columns, edit));
        assertEquals(Collections.singleton("h_amount"), ApplyBillPluginUitl.getAggKeysFromTempBaseConfig(columns, agg));

        // Expected outcome: WRITE stays enabled, READONLY is disabled but visible, and HIDE is
        // disabled and invisible. The formula column h_total, which has no setting, ends disabled.
        ApplyBillPluginUitl.setColumnBaseStatus(columns, edit);
        assertTrue(amount.isEnable());
        assertFalse(note.isEnable());
        assertTrue(note.isBaseVisible());
        assertFalse(secret.isEnable());
        assertFalse(secret.isBaseVisible());
        assertFalse(total.isEnable());
    }

    @Test
    void rollingBackAddsTheRecordedChangesToTheCurrentRow() {
        Map<String, Integer> index = new HashMap<>();
        index.put("h_amount", 0);
        index.put("h_qty", 1);
        index.put("h_empty", 2);
        // Row values are found through the column index map: h_amount at 0, h_qty at 1, and
        // h_empty at 2 with no value.
        Object[] row = {new BigDecimal("100.50"), 7, null};
        Map<String, Object> adjustments = new LinkedHashMap<>();
        adjustments.put("h_amount", new BigDecimal("-20.25"));
        adjustments.put("h_qty", 3);
        adjustments.put("h_empty", new BigDecimal("5"));

        // The adjustments map is updated in place: 100.50 + (-20.25) = 80.25, 7 + 3 = 10 kept as
        // an Integer, and the null row value leaves 5 unchanged.
        ApplyBillPluginUitl.rollBackVal(row, index, adjustments);

        assertEquals(0, new BigDecimal("80.25").compareTo((BigDecimal) adjustments.get("h_amount")));
        assertEquals(10, adjustments.get("h_qty"));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) adjustments.get("h_empty")));
    }
}
