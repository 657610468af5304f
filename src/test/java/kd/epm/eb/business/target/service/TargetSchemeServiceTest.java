/*
 * Two tests of TargetSchemeService build their rows through TestStore.save. The first links a
 * target record to a decompose scheme whose three tasks name account and entity members in
 * source-dimension JSON. It expects the service to resolve those member numbers to datasets and
 * member ids. The second issues a cell for account A1 with no usable account mapping. It expects
 * executeTargetSchemeToDecompose to throw, leaving no decompose scheme for the record.
 */
package kd.epm.eb.business.target.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;

/** The decomposition tasks made from a target record tell which datasets and members it was decomposed to. */
class TargetSchemeServiceTest {

    /**
     * MODEL and RECORD are set on the model, its dimensions and members, and the decompose scheme,
     * so every lookup in the first test is scoped by them.
     */
    private static final long MODEL = 13501L;
    private static final long RECORD = 13502L;

    @Test
    void decomposedDatasetsAndMembersOfATargetRecord() {
        save("epm_model", "id", MODEL, "number", "TARGET");
        save("epm_dimension", "model", MODEL, "number", "Account", "name", "Account", "membermodel", "epm_accountmembertree", "dseq", 1);
        save("epm_dimension", "model", MODEL, "number", "Entity", "name", "Entity", "membermodel", "epm_entitymembertree", "dseq", 2);
        // A1 and A2 are in dataset 13511 and B1 in 13512; the tasks below name them in the order
        // A1, B1, A2.
        save("epm_accountmembertree", "model", MODEL, "number", "A1", "name", "A1", "dataset", 13511L);
        save("epm_accountmembertree", "model", MODEL, "number", "A2", "name", "A2", "dataset", 13511L);
        save("epm_accountmembertree", "model", MODEL, "number", "B1", "name", "B1", "dataset", 13512L);
        long e1 = save("epm_entitymembertree", "model", MODEL, "number", "E1", "name", "E1").getLong("id");
        long scheme = save("eb_decompose_scheme", "model", MODEL, "number", "DS", "targetrecord", RECORD).getLong("id");
        // Create dates rise task by task; the expected list 13511 then 13512 follows the order in
        // which tasks first name a new dataset, A2 adding none.
        save("eb_decompose_task", "scheme", scheme, "createdate", new Date(1000L), "srcdimensionjson", "{\"Account\":\"A1\",\"Entity\":\"E1\"}");
        save("eb_decompose_task", "scheme", scheme, "createdate", new Date(2000L), "srcdimensionjson", "{\"Account\":\"B1\",\"Entity\":\"E1\"}");
        save("eb_decompose_task", "scheme", scheme, "createdate", new Date(3000L), "srcdimensionjson", "{\"Account\":\"A2\",\"Entity\":\"E1\"}");

        TargetSchemeService service = TargetSchemeService.getInstance();
        assertEquals(Arrays.asList(13511L, 13512L), service.getMappingDataSetByTargetRecord(RECORD));
        // A record with no decompose scheme yields an empty list.
        assertTrue(service.getMappingDataSetByTargetRecord(13599L).isEmpty());

        // Asked for dataset 13511, Account holds A1 and A2, the accounts of that dataset named by
        // tasks, while B1 is left out; Entity holds E1's id once even though three tasks name it,
        // so ids are not repeated.
        Map<String, List<Long>> members = service.getMappingByTargetRecord(RECORD, 13511L, 0L);
        assertEquals(2, members.get("Account").size());
        assertEquals(Collections.singletonList(e1), members.get("Entity"));
    }

    @Test
    void issuingACellWhoseAccountHasNoMappingIsRefusedAndLeavesNoScheme() {
        // A separate model and record keep this test's rows apart from the first test's.
        long model = 13521L;
        long record = 13522L;
        save("epm_model", "id", model, "number", "TARGET2");
        save("epm_dimension", "model", model, "number", "Account", "name", "Account", "membermodel", "epm_accountmembertree", "dseq", 1);
        save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "membermodel", "epm_entitymembertree", "dseq", 2);
        save("epm_accountmembertree", "model", model, "number", "A1", "name", "A1");
        save("epm_accountmembertree", "model", model, "number", "A2", "name", "A2");
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        // The target scheme record references a saved bgm_targetscheme and has a fixed id, so the
        // filter below can look for schemes made from it.
        DynamicObject targetScheme = save("bgm_targetscheme", "model", model, "number", "TS");
        save("bgm_targetschemerecord", "id", record, "model", model, "number", "TR", "desc", "TR", "targetscheme", targetScheme);
        // One cell at members A1 and E1 with value 10; A1 is the account that needs a mapping.
        List<IKDCell> cells = Collections.singletonList(new KDCell(new KDCellMeta(new String[]{"A1", "E1"}), new KDValue(new BigDecimal("10"))));
        // Matches any eb_decompose_scheme created for this record, used to check that a refused
        // issue leaves nothing behind.
        QFilter[] schemeOfRecord = new QFilter("targetrecord", "=", record).toArray();
        TargetSchemeService service = TargetSchemeService.getInstance();

        // no account mapping at all, then one for another account only
        assertEquals("科目成员无维度承接映射。", assertThrows(KDBizException.class,
                () -> service.executeTargetSchemeToDecompose(record, cells, model, 0L, 13523L, 13524L, "1")).getMessage());
        assertFalse(QueryServiceHelper.exists("eb_decompose_scheme", schemeOfRecord));
        // The mapper is enabled and spans the same source and target business models passed to the
        // service, so the second refusal comes from A1 lacking an entry and not from the mapper
        // being out of scope.
        DynamicObject mapper = save("bgm_targetschemedimmapper", "model", model, "scrbussmodel", 13523L, "tarbussmodel", 13524L,
                "usestatus", "1", "select_dimension", "Account");
        DynamicObject row = mapper.getDynamicObjectCollection("entryentity").addNew();
        row.set("scrmember", "A2");
        row.set("tarmember", "A2");
        // The entry row is added after the mapper's first save, so it is saved again to persist
        // the row.
        save(mapper);
        assertEquals("科目成员无维度承接映射。", assertThrows(KDBizException.class,
                () -> service.executeTargetSchemeToDecompose(record, cells, model, 0L, 13523L, 13524L, "1")).getMessage());
        // The second refusal also leaves no scheme for the record.
        assertFalse(QueryServiceHelper.exists("eb_decompose_scheme", schemeOfRecord));
    }
}
