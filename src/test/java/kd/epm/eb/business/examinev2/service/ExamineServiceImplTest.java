/*
 * One test saves a model with four dimensions, an entity member, a dataset with two accounts, and
 * two examine rules: EX01 with status "1" and EX02 with status "0". It then reads them through
 * ExamineServiceImpl. It checks the status filter, the tolerance taken from failoverval, the main
 * dimension derived from maindimension, the scopes parsed from rangediminfo, and the lookup by id
 * from the cache.
 */
package kd.epm.eb.business.examinev2.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.examine.domain.ExamineDto;

/** Examine rules of a model are loaded from the store (status filter, tolerance, default main dimension, ranges) and served by id from the cache. */
class ExamineServiceImplTest {

    @Test
    void examinesLoadFromDbAndCache() {
        // The current user is set before any save.
        RequestContext.getOrCreate().setCurrUserId(1001L);
        long model = save("epm_model", "number", "TRE6EX", "name", "TRE6EX").getLong("id");
        String[] dims = {"Entity", "Account", "Metric", "BudgetPeriod"};
        for (int i = 0; i < dims.length; i++) {
            // dseq follows the array order, 1 to 4.
            save("epm_dimension", "model", model, "number", dims[i], "name", dims[i], "dseq", i + 1);
        }
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1", "isleaf", true);
        long ds = save("eb_dataset", "model", model, "number", "TRE6_DS", "name", "TRE6_DS").getLong("id");
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1", "isleaf", true, "dataset", ds);
        save("epm_accountmembertree", "model", model, "number", "A2", "name", "A2", "isleaf", true, "dataset", ds);
        // The scope covers entity E1 and accounts A1 and A2, and both rules share it.
        String range = "{\"Entity\":[{\"number\":\"E1\",\"range\":\"10\"}],\"Account\":[{\"number\":\"A1\",\"range\":\"10\"},{\"number\":\"A2\",\"range\":\"10\"}]}";
        // EX01 has an empty maindimension, yet the test expects Account as its main dimension. Its
        // failoverval 0.01 is expected back as the tolerance.
        DynamicObject ex = save("eb_examine", "model", model, "number", "EX01", "name", "A1 = A2", "status", "1",
                "formula", "\"Account|A1,Entity|E1\" = \"Account|A2,Entity|E1\"", "failoverval", "0.01", "checkinfluence", "1",
                "failoverway", "1", "maindimension", "", "rangediminfo", range);
        // EX02 has status "0", so the "1" filter drops it. Its maindimension "x-Entity" is
        // expected to load as Entity, the text after the dash.
        save("eb_examine", "model", model, "number", "EX02", "name", "off", "status", "0",
                "formula", "\"Account|A1\" = \"Account|A2\"", "failoverval", "0", "checkinfluence", "1",
                "failoverway", "1", "maindimension", "x-Entity", "rangediminfo", range);

        ExamineServiceImpl service = ExamineServiceImpl.getInstance();
        List<ExamineDto> enabled = service.listExamineFromDB(model, "1", null);
        assertEquals(1, enabled.size());
        ExamineDto dto = enabled.get(0);
        assertEquals("EX01", dto.getNumber());
        assertEquals(ex.getLong("id"), dto.getId());
        assertEquals(model, dto.getModelId());
        // compareTo ignores scale, so a tolerance loaded as 0.010 still equals 0.01.
        assertEquals(0, new BigDecimal("0.01").compareTo(dto.getTolerance()));
        assertEquals("Account", dto.getMainDimension());
        assertNotNull(dto.getScopes());
        assertTrue(dto.getScopes().get("Account").contains("A1"), String.valueOf(dto.getScopes()));

        // A null status filter returns both rules.
        List<ExamineDto> all = service.listExamineFromDB(model, null, null);
        assertEquals(2, all.size());
        assertTrue(all.stream().anyMatch(d -> "EX02".equals(d.getNumber()) && "Entity".equals(d.getMainDimension())));

        // The cache is read after the loads from the store, by model and rule id.
        ExamineDto cached = service.getExamineFromCache(model, ex.getLong("id"));
        assertNotNull(cached);
        assertEquals("EX01", cached.getNumber());
    }
}
