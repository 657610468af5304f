/*
 * Checks ModelUtil's model kind tests, the hiding of the business model name field, and the choice
 * of a user's default and visible models among the models the user manages. Each model gets its
 * kind from the index of an ApplicationTypeEnum value stored as reporttype. Management is granted
 * through permission records. The test switches the current user, and that user is restored after
 * each test.
 */
package kd.epm.eb.model.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

class ModelUtilTest {

    /**
     * Captured when JUnit creates the test instance, before the test switches users.
     */
    private final long savedUser = RequestContext.get().getCurrUserId();

    /**
     * Runs even when an assertion fails, so later tests keep the original user.
     */
    @AfterEach
    void restoreUser() {
        RequestContext.get().setCurrUserId(savedUser);
    }

    private static long model(String number, ApplicationTypeEnum app) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("epm_model");
        m.set("number", number);
        m.set("reporttype", app.getIndex());
        SaveServiceHelper.save(new DynamicObject[]{m});
        return m.getLong("id");
    }

    /**
     * Saves one permission record per model, each listing the user once.
     */
    private static void manages(long user, long... models) {
        for (long model : models) {
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
            perm.set("model", model);
            perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", user);
            SaveServiceHelper.save(new DynamicObject[]{perm});
        }
    }

    @Test
    void modelKindsAndTheUsersDefaultAndManagedModels() {
        long bg = model("MU_BG", ApplicationTypeEnum.BG);
        long eb = model("MU_EB", ApplicationTypeEnum.EB);
        long bgmd = model("MU_BGMD", ApplicationTypeEnum.BGMD);
        long bg2 = model("MU_BG2", ApplicationTypeEnum.BG);
        // No user record is saved for this id; only permission rows refer to it.
        long user = 8_530_001L;
        // bg2 is left out, so it is a BG model the user does not manage.
        manages(user, eb, bg, bgmd);
        RequestContext.get().setCurrUserId(user);

        assertTrue(ModelUtil.isBGModel(bg));
        assertFalse(ModelUtil.isBGModel(eb));
        // A null id is answered with false rather than an exception.
        assertFalse(ModelUtil.isBGModel(null));
        assertTrue(ModelUtil.isEbModel(eb));
        assertTrue(ModelUtil.isEbOrBgModel(bg));
        // A BGMD model counts as neither EB nor BG.
        assertFalse(ModelUtil.isEbOrBgModel(bgmd));
        assertTrue(ModelUtil.isAllBGModel(Arrays.asList(bg, bg2)));
        assertFalse(ModelUtil.isAllBGModel(Arrays.asList(bg, eb)));
        // An empty list gives false, not a vacuous true.
        assertFalse(ModelUtil.isAllBGModel(Collections.<Long>emptyList()));

        Set<String> hidden = new HashSet<>();
        // For a BGMD model nothing is added. For the EB model the business model name field is
        // added to the hidden set.
        ModelUtil.hideBussModelNameByEbOrBgModel(hidden, bgmd);
        assertTrue(hidden.isEmpty());
        ModelUtil.hideBussModelNameByEbOrBgModel(hidden, eb);
        assertEquals(Collections.singleton("bussmodel.name"), hidden);

        // Among the managed models only bg is of kind BG, so it is the default.
        assertEquals(bg, (long) ModelUtil.getDefaultModel("eb_test_form", ApplicationTypeEnum.BG));
        FormShowParameter show = new FormShowParameter();
        show.setAppId("bg");
        show.setFormId("eb_test_form");
        // With app bg and true, the filters admit only bg: eb and bgmd are of other kinds, and bg2
        // is not managed.
        List<QFilter> filters = ModelUtil.getModelFilter(new FormView(show, null), true);
        List<Long> visible = new java.util.ArrayList<>();
        QueryServiceHelper.query("epm_model", "id", filters.toArray(new QFilter[0])).forEach(r -> visible.add(r.getLong("id")));
        assertEquals(Collections.singletonList(bg), visible);

        // A user with no permission records gets 0 as default model.
        RequestContext.get().setCurrUserId(8_530_002L);
        assertEquals(0L, (long) ModelUtil.getDefaultModel("eb_test_form", ApplicationTypeEnum.BG));
    }
}
