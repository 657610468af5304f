/*
 * Creates two models with different upgrade statuses, opens pages on them and saves
 * eb_upgraderecord rows to drive UpgradeHandler.upgradeIntercept. With a status-2 record, a page
 * opened before it began is refused as stale, while a later page passes. With a status-1 record,
 * the model in upgrade status 2 is refused except for the progress page's refresh and the model
 * list's upgrade action.
 */
package kd.epm.eb.business.ebupgrades.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static kd.epm.eb.TestStore.save;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** While a model is being upgraded its pages are blocked, and pages opened before the upgrade began are stale. */
class UpgradeHandlerTest {

    /**
     * An anonymous subclass is enough to reach the handler's methods.
     */
    private final UpgradeHandler handler = new UpgradeHandler() {
    };

    /** A page of the given form on the model, opened now. */
    private FormView page(String formId, long modelId) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(formId);
        data.set("model", modelId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The opening time is recorded at this moment, before the data model and view are built.
        handler.setOpenPageTime(new PreOpenFormEventArgs(parameter));
        return new FormView(parameter, new FormDataModel(data));
    }

    private static String refusal(FormView view, String key) {
        // A fresh handler instance makes the call, and the thrown KDBizException's message is
        // returned for comparison.
        return assertThrows(KDBizException.class, () -> new UpgradeHandler() {
        }.upgradeIntercept(view, key)).getMessage();
    }

    @Test
    void pagesOfModelsUnderUpgradeAreBlocked() throws InterruptedException {
        save("epm_model", "id", 11301L, "number", "UPG_H1", "upgradestatus", "2");
        save("epm_model", "id", 11302L, "number", "UPG_H2", "upgradestatus", "1");
        FormView stale = page("eb_templatelist", 11301L);
        FormView other = page("eb_templatelist", 11302L);
        // The sleeps keep page opening, the record's begin time and the checks on distinct
        // milliseconds, since they are compared by time.
        Thread.sleep(5);
        save("eb_upgraderecord", "status", "2", "begintime", new Date());
        Thread.sleep(5);

        assertEquals("页面已过期，请刷新页面或重新登录。", refusal(stale, "save"));
        // Model 11302, in upgrade status 1, passes although its page is older than the record.
        handler.upgradeIntercept(other, "save");
        // A page opened after the record's begin time passes.
        handler.upgradeIntercept(page("eb_templatelist", 11301L), "save");

        // This record's begin time lies one second ahead.
        save("eb_upgraderecord", "status", "1", "begintime", new Date(System.currentTimeMillis() + 1000L));
        assertEquals("数据升级中，请稍后重试。", refusal(page("eb_templatelist", 11301L), "save"));
        handler.upgradeIntercept(page("eb_upgradeprogress", 11301L), "refresh");
        handler.upgradeIntercept(page("eb_model_list", 11301L), "upgrade");
        DeleteServiceHelper.delete("eb_upgraderecord", new QFilter[]{new QFilter("status", "in", new String[]{"1", "2"})});
    }
}
