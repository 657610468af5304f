/*
 * Builds a model with Entity, Account and Version dimensions, a dataset holding them, one leaf
 * member per dimension and a second entity. It then loads two cube values through
 * SyncBgmBudgetDataService. A layout with Entity as text, Version hidden and Account as the value
 * field is paged with QingAnalysisDSQuery. The query writes its rows into the
 * DataProviderProcessor, where the test reads them back.
 */
package kd.epm.eb.business.qinganalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.apiservice.SyncBgmBudgetDataService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.ModelCacheContext;

/** One page of a BI data source: a row per text member, its value read from the cube. */
class QingAnalysisDSQueryTest {

    /**
     * Each row holds the dimension number, the member-tree entity for its members and the one leaf
     * member number saved for it. The row order also sets dseq 1 to 3.
     */
    private static final String[][] DIMS = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree", "A1"},
            {"Version", "epm_versionmembertree", "V1"}};

    private static DimensionDto dim(String number, String... members) {
        DimensionDto dim = new DimensionDto();
        dim.setDimNumber(number);
        dim.setMembers(Arrays.stream(members).map(m -> {
            DimMemberDto member = new DimMemberDto();
            member.setNumber(m);
            // Every layout member built here gets the scope "10".
            member.setScope("10");
            return member;
        }).collect(Collectors.toList()));
        return dim;
    }

    /**
     * Numbers are narrowed to int, so a cube value compares equal to the Integer 120 or 45
     * whatever Number type the processor holds.
     */
    private static java.util.List<Object> rowValues(DataProviderProcessor processor, int row) {
        return processor.getRows().get(row).stream()
                .map(v -> v instanceof Number ? ((Number) v).intValue() : v).collect(Collectors.toList());
    }

    @Test
    void aPageHasARowPerTextMemberWithItsCubeValue() {
        long model = save("epm_model", "number", "QDQ", "name", "QDQ").getLong("id");
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", "QDQ_DS");
        long[] dims = new long[DIMS.length];
        for (int i = 0; i < DIMS.length; i++) {
            dims[i] = save("epm_dimension", "model", model, "number", DIMS[i][0], "name", DIMS[i][0], "dseq", i + 1).getLong("id");
            // Each dimension is added to the dataset's datasetdim entry before the dataset is
            // saved, so the dataset lists all three.
            ds.getDynamicObjectCollection("datasetdim").addNew().set("fbasedataid", dims[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        for (int i = 0; i < DIMS.length; i++) {
            // Members are saved after the dataset, so its id is set. Each one is a leaf with
            // datatype "1" and the name "<number> name".
            save(DIMS[i][1], "model", model, "dimension", dims[i], "number", DIMS[i][2], "name", DIMS[i][2] + " name",
                    "isleaf", true, "datatype", "1", "dataset", ds.getLong("id"));
        }
        // A second entity, E2, gives the text field two rows. It is saved without the dataset
        // field.
        save("epm_entitymembertree", "model", model, "dimension", dims[0], "number", "E2", "name", "E2 name", "isleaf", true);
        // modelNumber and bizModelNumber match the numbers saved above. E1 gets 120 and E2 gets
        // 45, both on A1 and V1.
        SyncBgmBudgetDataService.getInstance().syncData("{\"modelNumber\":\"QDQ\",\"bizModelNumber\":\"QDQ_DS\",\"datas\":["
                + "{\"Entity\":\"E1\",\"Account\":\"A1\",\"Version\":\"V1\",\"value\":\"120\"},"
                + "{\"Entity\":\"E2\",\"Account\":\"A1\",\"Version\":\"V1\",\"value\":\"45\"}]}");

        DsDataModel layout = new DsDataModel();
        layout.setTextFields(Collections.singletonList(dim("Entity", "E1", "E2")));
        layout.setHideFields(Collections.singletonList(dim("Version", "V1")));
        layout.setValueFields(Collections.singletonList("Account"));
        ValueFieldConfigDto value = new ValueFieldConfigDto();
        value.setName("amount");
        value.setDims(Collections.singletonList(dim("Account", "A1")));
        layout.setValueFieldConf(Collections.singletonList(value));
        layout.setDimensionViews(new JSONObject());
        QingAnalysisDS qds = new QingAnalysisDS();
        qds.setModelId(model);
        qds.setDataset(ds.getLong("id"));
        DataProviderProcessor processor = new DataProviderProcessor(qds);
        // Asks for page 1 with up to 10 rows, for this model's cache and dataset.
        QingAnalysisDSQuery query = new QingAnalysisDSQuery(layout, ModelCacheContext.getOrCreate(model), ds.getLong("id"), processor, 1, 10);
        // The count is known before query runs: two rows for the two text members E1 and E2.
        assertEquals(2, query.getTotalCount());
        query.query();
        // Row 0 is not checked. Rows 1 and 2 follow the text members in layout order, each holding
        // the member name and its cube value.
        assertEquals(Arrays.asList("E1 name", 120), rowValues(processor, 1));
        assertEquals(Arrays.asList("E2 name", 45), rowValues(processor, 2));
    }
}
