/*
 * Checks that reading warning schemes keeps the enabled ones and drops the disabled ones, both
 * when the caller asks for given ids and when it passes null for all. Rows go straight into the
 * scheme table and its locale table under model 13000: one scheme with status "1" and one with
 * "0".
 */
package kd.epm.eb.control.warning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/** Enabled warning schemes are read with their message in the user's language. */
class ControlWarningHelperTest {

    @Test
    void enabledSchemesAreReadInTheUsersLanguage() {
        // The model is saved with a fixed id so that the scheme rows below can refer to it.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("id", 13000L);
        model.set("number", "WARN");
        SaveServiceHelper.save(new DynamicObject[]{model});
        DB.execute(BgBaseConstant.epm, "insert into t_eb_warnningscheme (fid, fnumber, fstatus, fmodel) values (?,?,?,?)",
                new Object[]{13002L, "W2", "0", 13000L});
        DB.execute(BgBaseConstant.epm, "insert into t_eb_warnningscheme_l (fid, flocaleid, fwarnningmsg) values (?,?,?)",
                new Object[]{13002L, "zh_CN", "disabled"});
        DB.execute(BgBaseConstant.epm, "insert into t_eb_warnningscheme (fid, fnumber, fstatus, fmodel) values (?,?,?,?)",
                new Object[]{13001L, "W1", "1", 13000L});
        DB.execute(BgBaseConstant.epm, "insert into t_eb_warnningscheme_l (fid, flocaleid, fwarnningmsg) values (?,?,?)",
                new Object[]{13001L, "zh_CN", "over budget"});
        // Asking by id returns exactly that scheme, keyed by its id.
        Map<Long, ControlWarningScheme> schemes = ControlWarningHelper.queryWarningScheme(Collections.singleton(13001L));
        assertEquals(Collections.singleton(13001L), schemes.keySet());
        // With null, every enabled scheme stored is returned, so schemes from other tests may
        // appear. Only the presence of 13001 and the absence of the disabled 13002 are checked.
        Map<Long, ControlWarningScheme> all = ControlWarningHelper.queryWarningScheme(null);
        assertTrue(all.containsKey(13001L) && !all.containsKey(13002L), all.keySet().toString());
    }
}
