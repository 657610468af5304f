/*
 * Saves a form's metadata linked to a visible business app, the app, and one bill of that form,
 * then asks BillPreOpenCheckUtil to check view permission on that bill. The check must throw a
 * KDBizException whose message carries the licence text. It must also throw for a form number that
 * has no saved metadata.
 */
package kd.epm.eb.business.control;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Opening a bill needs an app the user is licensed for; with no licence the bill is refused with the licence message. */
class BillPreOpenCheckUtilTest {

    @Test
    void aBillOfAnUnlicensedAppIsRefused() {
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        // The form's bizappid "10302" is the string form of the app's id 10302L, which is what
        // links this form to the app saved below.
        form.set("id", 10301L);
        form.set("number", "eb_pretest_bill");
        form.set("name", "Pre-open bill");
        form.set("bizappid", "10302");
        form.set("enabled", Boolean.TRUE);
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", 10302L);
        app.set("number", "eb_preapp");
        app.set("visible", Boolean.TRUE);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_pretest_bill");
        bill.set("id", 10303L);
        // All three records go in one save before any check, so the lookup from bill to form to
        // app can find each of them.
        SaveServiceHelper.save(new DynamicObject[]{form, app, bill});

        KDBizException refused = assertThrows(KDBizException.class,
                () -> BillPreOpenCheckUtil.getInstance().checkViewPerm("eb_pretest_bill", 10303L, new FormView(null, null)));
        // The actual message is passed as the failure text, so a failing run shows what was thrown
        // instead.
        assertTrue(refused.getMessage().contains("没有许可"), refused.getMessage());
        // No metadata is saved for "eb_pretest_nometa", so this call has no form to resolve and is
        // expected to throw as well.
        assertThrows(KDBizException.class,
                () -> BillPreOpenCheckUtil.getInstance().checkViewPerm("eb_pretest_nometa", 1L, new FormView(null, null)));
    }
}
