package kd.epm.eb.business.dataupload;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** P5: a running upload logged through the ORM (addLog) is seen by validRepeatRun's SQL. */
class ModelUploadServiceRepeatTest {

    @Test
    void aSecondUploadFromTheSameSourceModelIsRefusedWhileOneRuns() {
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("epm_model");
        src.set("number", "MUS_REP");
        SaveServiceHelper.save(new DynamicObject[]{src});
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_modelupload");
        scheme.set("number", "MUS_REP1");
        scheme.set("srcmodel", src);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        DynamicObject running = BusinessDataServiceHelper.newDynamicObject("eb_modelupload_log");
        running.set("modelupload", scheme.getLong("id"));
        running.set("status", 3);
        running.set("createdatefield", new Date());
        SaveServiceHelper.save(new DynamicObject[]{running});

        assertThrows(KDBizException.class, () -> ModelUploadService.getInstance().validRepeatRun(scheme.getLong("id")));
    }
}
