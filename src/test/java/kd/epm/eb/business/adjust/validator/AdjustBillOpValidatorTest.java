/*
 * Saves a minimal adjust bill whose single detail row has no group number. It then runs
 * AdjustBillOpValidator on it directly, as for the "submit" operation, and returns every error
 * found. The test runs this once for bill type "2" and once for "1" on the same model, business
 * model and period.
 */
package kd.epm.eb.business.adjust.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** On submit, a transfer (adjpst) bill's rows must carry a group number; an adjust bill's need not. */
class AdjustBillOpValidatorTest {

    /**
     * The bill number includes the bill type, so the two bills saved by the test differ.
     */
    private static List<OperateErrorInfo> submit(DynamicObject model, DynamicObject biz, DynamicObject period, String billType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
        bill.set("billno", "A3-" + billType);
        bill.set("model", model);
        bill.set("bizmodel", biz);
        bill.set("billtype", billType);
        bill.getDynamicObjectCollection("budgetperiods").addNew().set("fbasedataid", period);
        // The row has an order sign and a -100 adjustment but no groupnum, entity or account.
        DynamicObject row = bill.getDynamicObjectCollection("adjdetailentity").addNew();
        row.set("ordersign", "0:1");
        row.set("adjustdata", new BigDecimal("-100"));
        // The three balance amounts are set to zero rather than left unset.
        for (String amount : new String[]{"budgetbalance", "limitbalance", "limitbalanceshow"}) {
            row.set(amount, BigDecimal.ZERO);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});

        // The validator is set up by hand with an operate key, an option and data entities, then
        // run without an operation pipeline.
        AdjustBillOpValidator validator = new AdjustBillOpValidator(false);
        validator.setOperateKey("submit");
        OperateOption option = OperateOption.create();
        // The test sets this option variable to "true" before running the validator.
        option.setVariableValue("AdjustBillOpValidator_NeedValidate", "true");
        validator.setOption(option);
        // The saved bill is the only data entity, wrapped with 0 for both index arguments.
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(bill, 0, 0)});
        validator.validate();
        return validator.getValidateResult().getAllErrorInfo();
    }

    @Test
    void transferBillWithoutGroupNumbersIsRefused() {
        DynamicObject model = save("epm_model", "number", "A3M", "name", "A3M", "reporttype", "3");
        DynamicObject biz = save("eb_businessmodel", "model", model.getLong("id"), "number", "A3BIZ", "name", "A3BIZ");
        DynamicObject period = save("epm_bperiodmembertree", "model", model.getLong("id"), "number", "BP01", "name", "Jan", "isleaf", true);

        List<OperateErrorInfo> errors = submit(model, biz, period, "2");
        // For bill type "2", exactly one error is expected, and it names the transfer group
        // number.
        assertEquals(1, errors.size(), errors.toString());
        assertTrue(errors.get(0).getMessage().contains("调剂组号"), errors.get(0).getMessage());
        // For bill type "1", other errors may occur, but none may mention a group number.
        for (OperateErrorInfo e : submit(model, biz, period, "1")) {
            assertTrue(!e.getMessage().contains("组号"), e.getMessage());
        }
    }
}
