/*
 * Tests how default column settings are created and kept for an apply template. createDefaultCfg
 * takes a template id and number, the template's columns and a model id, and stores rows in
 * eb_applytemplate_colcfg, one per form type for each column that gets settings. The tests count
 * those rows and read them back through the column config service, as maps from setting type to
 * column key to setting value for one form type. The second test edits stored rows, saves them and
 * calls createDefaultCfg again to see what it keeps.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;

class ApplyTemplateCfgServiceTest {

    /**
     * Saves a new record of the given entity with the map's fields and returns its id.
     */
    private static long save(String entity, Map<String, Object> values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(obj::set);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * on kv[i + 1], and every key must be a String.
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** A model with a Metric dimension holding an aggregated amount and a non-aggregated ratio. */
    private static long[] modelWithMetrics(String number) {
        long model = save("epm_model", values("number", number, "name", number));
        save("epm_dimension", values("model", model, "number", "Metric", "name", "Metric", "dseq", 1));
        // Money has datatype "1" and Ratio datatype "3" with aggoprt "~"; the first test expects
        // Money to be aggregated and Ratio not.
        long money = save("epm_metricmembertree", values("model", model, "number", "Money", "name", "Money", "datatype", "1", "dseq", 1));
        long ratio = save("epm_metricmembertree", values("model", model, "number", "Ratio", "name", "Ratio", "datatype", "3", "aggoprt", "~", "dseq", 2));
        return new long[]{model, money, ratio};
    }

    private static <T extends BaseColumn> T column(T column, String key) {
        column.setKey(key);
        return column;
    }

    /**
     * Data column mapped to the Metric member with the given id; the Money and Ratio columns built
     * this way get different aggregate settings.
     */
    private static DimensionDataColumn dataColumn(String key, long metricId) {
        DimensionDataColumn column = column(new DimensionDataColumn(), key);
        DataMapDimension metric = new DataMapDimension();
        metric.setDimNum("Metric");
        metric.setDimensionRememberId(metricId);
        column.setDataMapDimensions(Collections.singletonList(metric));
        return column;
    }

    /**
     * Row dimension column always keyed h_row; hide decides whether its default apply edit setting
     * is HIDE or WRITE in the tests below.
     */
    private static RowDimensionColumn rowColumn(boolean hide) {
        RowDimensionColumn row = column(new RowDimensionColumn(), "h_row");
        row.setHide(hide);
        return row;
    }

    private static ColumnList columns(BaseColumn... columns) {
        ColumnList list = new ColumnList();
        list.setColumns(new ArrayList<>(Arrays.asList(columns)));
        return list;
    }

    /**
     * Settings of one template for one form type, grouped by setting type and then by column key.
     */
    private static Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> cfg(long templateId, FormTypeEnum form) {
        return ApplyTemplateColCfgService.getInstance()
                .queryColCfgMapByTemplateIds(Collections.singletonList(templateId), form).get(templateId);
    }

    /**
     * Number of stored setting rows for the template across all form types.
     */
    private static int storedRows(long templateId) {
        return QueryServiceHelper.query("eb_applytemplate_colcfg", "id",
                new QFilter[]{new QFilter("applytemplateid", "=", templateId)}).size();
    }

    @Test
    void defaultSettingsPerColumnKindAndFormType() {
        long[] m = modelWithMetrics("ATC_B6A");
        // Template ids differ per test and per case, so storedRows counts only the rows written by
        // that case.
        long templateId = 8_430_001L;
        NumberColumn sum = column(new NumberColumn(), "h_num");
        sum.setNumberType(1);
        ColumnList columns = columns(column(new DimensionColumn(), "h_dim"), sum, rowColumn(true),
                dataColumn("h_money", m[1]), dataColumn("h_ratio", m[2]), column(new TextColumn(), "remark"));

        // Six columns but five rows per form type: the text column remark gets none, as its null
        // edit setting below shows.
        ApplyTemplateCfgService.getInstance().createDefaultCfg(templateId, "TPL_A", columns, m[0]);

        assertEquals(5 * FormTypeEnum.values().length, storedRows(templateId));
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> apply = cfg(templateId, FormTypeEnum.APPLY);
        Map<String, ColCfgPropEnum> edit = apply.get(ColCfgPropTypeEnum.EDIT_TYPE);
        assertEquals(ColCfgPropEnum.WRITE, edit.get("h_dim"));
        // The NumberColumn with number type 1 defaults to READONLY and is aggregated; the Ratio
        // column is missing from the aggregate map.
        assertEquals(ColCfgPropEnum.READONLY, edit.get("h_num"));
        assertEquals(ColCfgPropEnum.HIDE, edit.get("h_row"));
        assertEquals(ColCfgPropEnum.READONLY, edit.get("h_money"));
        assertNull(edit.get("remark"));
        assertEquals(new HashMap<>(values("h_num", ColCfgPropEnum.AGGREGATE, "h_money", ColCfgPropEnum.AGGREGATE)),
                apply.get(ColCfgPropTypeEnum.AGGREGATE));
        // Two summary display settings on the apply form.
        assertEquals(2, apply.get(ColCfgPropTypeEnum.SUMMARYDISPLAY).size());

        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> collect = cfg(templateId, FormTypeEnum.COLLECT);
        // The collect form keeps the same two aggregate settings but gets no summary display map
        // at all.
        assertEquals(2, collect.get(ColCfgPropTypeEnum.AGGREGATE).size());
        assertNull(collect.get(ColCfgPropTypeEnum.SUMMARYDISPLAY));
        assertEquals(ColCfgPropEnum.HIDE, collect.get(ColCfgPropTypeEnum.EDIT_TYPE).get("h_row"));
    }

    @Test
    void recreatingKeepsUserEditsAddsNewColumnsAndFollowsTheRowColumn() {
        long[] m = modelWithMetrics("ATC_B6B");
        long templateId = 8_430_002L;
        ApplyTemplateCfgService service = ApplyTemplateCfgService.getInstance();
        service.createDefaultCfg(templateId, "TPL_B", columns(column(new DimensionColumn(), "h_dim"), rowColumn(true)), m[0]);

        ApplyTemplateColCfgService colService = ApplyTemplateColCfgService.getInstance();
        List<ApplyTemplateColCfgEntity> stored = colService.getColCfgListByTemplateIdFromDB(templateId);
        for (ApplyTemplateColCfgEntity e : stored) {
            if ("h_dim".equals(e.getColkey()) && FormTypeEnum.APPLY.getCode().equals(e.getFormtype())) {
                // The user edit: h_dim on the apply form changes from WRITE to READONLY and is
                // saved before recreating.
                e.setEdittype(ColCfgPropEnum.READONLY.getValue());
            }
        }
        colService.saveColCfg(stored, templateId);

        // Recreated with the row column now visible and a new column h_new.
        service.createDefaultCfg(templateId, "TPL_B",
                columns(column(new DimensionColumn(), "h_dim"), rowColumn(false), column(new DimensionColumn(), "h_new")), m[0]);

        // Three columns now, so the count is three rows per form type.
        assertEquals(3 * FormTypeEnum.values().length, storedRows(templateId));
        Map<String, ColCfgPropEnum> apply = cfg(templateId, FormTypeEnum.APPLY).get(ColCfgPropTypeEnum.EDIT_TYPE);
        // The edited READONLY survives, h_row on the apply form follows its now visible column to
        // WRITE, and h_new gets the default WRITE.
        assertEquals(ColCfgPropEnum.READONLY, apply.get("h_dim"));
        assertEquals(ColCfgPropEnum.WRITE, apply.get("h_row"));
        assertEquals(ColCfgPropEnum.WRITE, apply.get("h_new"));
        // only the apply form follows the row column; the other forms keep what is stored
        assertEquals(ColCfgPropEnum.HIDE, cfg(templateId, FormTypeEnum.APPROVE).get(ColCfgPropTypeEnum.EDIT_TYPE).get("h_row"));

        // a row column new to a template with stored settings gets one row per form
        service.createDefaultCfg(8_430_004L, "TPL_C", columns(column(new DimensionColumn(), "h_dim")), m[0]);
        // Starts from one stored row per form for h_dim; adding a row column must raise that to
        // two.
        service.createDefaultCfg(8_430_004L, "TPL_C", columns(column(new DimensionColumn(), "h_dim"), rowColumn(false)), m[0]);
        assertEquals(2 * FormTypeEnum.values().length, storedRows(8_430_004L));

        // nothing is written without a template number
        service.createDefaultCfg(8_430_003L, "", columns(column(new DimensionColumn(), "h_dim")), m[0]);
        // An empty template number makes createDefaultCfg write nothing for template 8_430_003.
        assertEquals(0, storedRows(8_430_003L));
    }
}
