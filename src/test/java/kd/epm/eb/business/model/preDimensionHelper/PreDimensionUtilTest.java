package kd.epm.eb.business.model.preDimensionHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/** D3: the preset descriptions on the classpath give a new budget model its dimension trees. */
class PreDimensionUtilTest {

    @Test
    void aNewBudgetModelGetsTheTreesOfItsTenPresetDimensions() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", "PDU_D3");
        model.set("reporttype", ApplicationTypeEnum.BGMD.getIndex());
        SaveServiceHelper.save(new DynamicObject[]{model});

        List<IDimensionComponent> trees = new PreDimensionUtil(model, ApplicationTypeEnum.BGMD).resolveDimemTrees();

        assertEquals(10, trees.size());
    }
}
