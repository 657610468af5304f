/*
 * Tests CentralizedFileServiceImpl.exportExcel, which takes plan ids, a form view, a page cache
 * and a model id, and answers by queuing a download action on the view. Each test saves an
 * eb_centralized_entity plan with its orgrange rows, builds a bare eb_centralized_lists view, runs
 * the export, and reads the first action from the view's ClientViewProxy. The first test then
 * opens the workbook from the temp file cache under the action's param key and checks header and
 * data cells. The second test only checks that a plan keyed on another dimension still exports
 * with no notices.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.io.InputStream;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Centralized-control plans are exported one row per organisation range, under the EB template head, as a download. */
class CentralizedFileServiceImplTest {

    /**
     * Fixed model id for the first test. The second test uses MODEL + 1 so that each test has its
     * own model.
     */
    private static final long MODEL = 13401L;

    /**
     * Returns null for an absent cell, so a missing column fails the comparison with null instead
     * of throwing.
     */
    private static String text(Row row, int col) {
        return row.getCell(col) == null ? null : row.getCell(col).toString();
    }

    @Test
    void plansAreExportedPerOrganisationRange() throws Exception {
        save("epm_model", "id", MODEL, "number", "CENTRAL", "reporttype", "1");
        DynamicObject entityDim = save("epm_dimension", "model", MODEL, "number", "Entity", "name", "Entity",
                "membermodel", "epm_entitymembertree");
        DynamicObject head = save("epm_entitymembertree", "model", MODEL, "number", "HQ", "name", "Head office");
        DynamicObject branch = save("epm_entitymembertree", "model", MODEL, "number", "BR", "name", "Branch");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("eb_centralized_entity");
        plan.set("number", "CP-1");
        // text0 holds the account names and account holds "@"-separated JSON members. The sheet is
        // expected to show A1,A2, and those numbers appear only in account.
        plan.set("text0", "Travel,Hotel");
        plan.set("account", "{\"number\":\"A1\",\"name\":\"Travel\"}@{\"number\":\"A2\",\"name\":\"Hotel\"}");
        plan.set("description", "trips");
        plan.set("dimension", entityDim);
        // One orgrange row is added per org, each with its own dimensionrange JSON and an empty
        // entityrange. These become the two data rows checked below.
        for (DynamicObject org : new DynamicObject[]{head, branch}) {
            DynamicObject range = plan.getDynamicObjectCollection("orgrange").addNew();
            range.set("entity", org);
            range.set("dimensionrange", "{\"number\":\"" + org.getString("number") + "\",\"name\":\"" + org.getString("name") + "\"}");
            range.set("entityrange", "");
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_centralized_lists");
        // The view is built directly on a new eb_centralized_lists object, and the export's
        // download request is queued in this view's client proxy, where the test reads it.
        FormView view = new FormView(parameter, new FormDataModel(BusinessDataServiceHelper.newDynamicObject("eb_centralized_lists")));
        CentralizedFileServiceImpl.getInstance().exportExcel(new Object[]{plan.getPkValue()}, view, new PageCache("central-page"), MODEL);

        Map<String, Object> action = ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions().get(0);
        assertEquals("download", action.get("action"));
        // The action's param is the temp file cache key under which the workbook was stored.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) action.get("param"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row index 4 holds the header, and data starts at index 5 with one row per orgrange
            // entry, in the order the entries were added.
            assertEquals("编码*", text(sheet.getRow(4), 0));
            Row first = sheet.getRow(5);
            assertEquals("CP-1", text(first, 0));
            // Column 2 holds the account numbers, column 4 the control dimension, and columns 7
            // and 8 the range member number and name.
            assertEquals("A1,A2", text(first, 2));
            assertEquals("Entity", text(first, 4));
            assertEquals("HQ", text(first, 7));
            assertEquals("Head office", text(first, 8));
            Row second = sheet.getRow(6);
            // The second row holds 2 in column 5. POI's toString of a numeric cell gives "2.0", so
            // the replace lets either form match.
            assertEquals("2", text(second, 5).replace(".0", ""));
            assertEquals("BR", text(second, 7));
            // The export must not have shown any notice on the view, and the notices are printed
            // if it did.
            assertTrue(view.getNotices().isEmpty(), view.getNotices().toString());
        }
    }

    @Test
    void aRangeWithoutOrganisationRangeIsExportedUnderAnotherControlDimension() throws Exception {
        long model = MODEL + 1;
        save("epm_model", "id", model, "number", "CENTRAL2", "reporttype", "1");
        DynamicObject accountDim = save("epm_dimension", "model", model, "number", "Account", "name", "Account",
                "membermodel", "epm_accountmembertree");
        DynamicObject org = save("epm_entitymembertree", "model", model, "number", "HQ2", "name", "Head office");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("eb_centralized_entity");
        plan.set("number", "CP-2");
        plan.set("account", "{\"number\":\"A1\",\"name\":\"Travel\"}");
        // The control dimension here is Account rather than Entity, and the range row leaves
        // entityrange unset.
        plan.set("dimension", accountDim);
        DynamicObject range = plan.getDynamicObjectCollection("orgrange").addNew();
        range.set("entity", org);
        range.set("dimensionrange", "{\"number\":\"A1\",\"name\":\"Travel\"}");
        SaveServiceHelper.save(new DynamicObject[]{plan});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_centralized_lists");
        FormView view = new FormView(parameter, new FormDataModel(BusinessDataServiceHelper.newDynamicObject("eb_centralized_lists")));
        CentralizedFileServiceImpl.getInstance().exportExcel(new Object[]{plan.getPkValue()}, view, new PageCache("central-page-2"), model);

        // Even so, the export raises no notice and still ends in a download.
        assertTrue(view.getNotices().isEmpty(), view.getNotices().toString());
        assertEquals("download", ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions().get(0).get("action"));
    }
}
