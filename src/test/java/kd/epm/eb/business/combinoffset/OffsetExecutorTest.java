package kd.epm.eb.business.combinoffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** I8: an offset run that cannot start fails with the reason in its result and writes a failed run log. */
class OffsetExecutorTest {

    private static long save(String e, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(e);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    private static long bizModel(long model, String number, long... dims) {
        DynamicObject bm = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
        bm.set("number", number);
        bm.set("model", model);
        for (long d : dims) {
            bm.getDynamicObjectCollection("viewentry").addNew().set("dimension", d);
        }
        SaveServiceHelper.save(new DynamicObject[]{bm});
        return bm.getLong("id");
    }

    private static OffsetExecutor run(long model, long bizModel) {
        OffsetExecuteParam p = new OffsetExecuteParam();
        p.setModelID(model);
        p.setBusmodelID(bizModel);
        p.setDatatype("Budget");
        p.setVersion("V1");
        OffsetExecutor ex = new OffsetExecutor(p, "tri8page", "tri8trace");
        ex.execute();
        return ex;
    }

    @Test
    void runsThatCannotStartFailAndAreLogged() {
        RequestContext.getOrCreate().setCurrUserId(1001L);
        long m = save("epm_model", "number", "TRI8OFF", "name", "TRI8OFF", "reporttype", "1");
        long ent = save("epm_dimension", "model", m, "number", "Entity", "name", "Entity", "dseq", 1);
        long acc = save("epm_dimension", "model", m, "number", "Account", "name", "Account", "dseq", 2);
        long ic = save("epm_dimension", "model", m, "number", "InternalCompany", "name", "IC", "dseq", 3);

        OffsetExecutor noIc = run(m, bizModel(m, "TRI8BM1", ent, acc));
        assertEquals("2", String.valueOf(noIc.getExecuteResult().get("status")));
        assertTrue(String.valueOf(noIc.getExecuteResult().get("msg")).contains("往来组织维度"), String.valueOf(noIc.getExecuteResult()));

        OffsetExecutor noRule = run(m, bizModel(m, "TRI8BM2", ent, acc, ic));
        assertEquals("2", String.valueOf(noRule.getExecuteResult().get("status")));
        assertTrue(String.valueOf(noRule.getExecuteResult().get("msg")).contains("没有找到可执行的抵销规则"), String.valueOf(noRule.getExecuteResult()));

        DynamicObjectCollection logs = QueryServiceHelper.query("eb_offsetexecutelog", "id,status,msg,creater",
                new QFilter[]{new QFilter("model", "=", m)});
        assertEquals(2, logs.size());
        for (DynamicObject log : logs) {
            assertEquals("2", log.getString("status"));
            assertEquals(1001L, log.getLong("creater"));
        }
    }
}
