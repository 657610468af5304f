/*
 * Takes one BI data source through QingAnalysisDSService. It is saved and loaded, then the publish
 * check fails on an unassigned variable. The source is copied and only the copy is published. The
 * layout's completeness is checked, and both sources are deleted. Fixed ids tie the model and the
 * user record to the source's creator and modifier.
 */
package kd.epm.eb.business.qinganalysis;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;

/** BI data sources are saved with their variables, copied, published and deleted; an unassigned variable blocks publishing. */
class QingAnalysisDSServiceTest {

    private static DimensionDto dim(String number, String... members) {
        DimensionDto dim = new DimensionDto();
        dim.setDimNumber(number);
        dim.setMembers(Arrays.stream(members).map(m -> {
            DimMemberDto member = new DimMemberDto();
            member.setNumber(m);
            return member;
        }).collect(java.util.stream.Collectors.toList()));
        return dim;
    }

    @Test
    void dataSourcesAreSavedCopiedPublishedAndDeleted() {
        long model = save("epm_model", "id", 11401L, "number", "QING").getLong("id");
        long bizModel = save("eb_businessmodel", "model", model, "number", "BM").getLong("id");
        long dataset = save("eb_dataset", "model", model, "number", "DS").getLong("id");
        save("bos_user", "id", 11409L, "name", "analyst");

        DsDataModel layout = new DsDataModel();
        // Besides E1 the text field holds "@Org". The test expects the publish check to report it
        // as an unassigned variable.
        layout.setTextFields(Collections.singletonList(dim("Entity", "E1", "@Org")));
        layout.setHideFields(Collections.singletonList(dim("Version", "V1")));
        layout.setValueFields(Collections.singletonList("Account"));
        ValueFieldConfigDto value = new ValueFieldConfigDto();
        value.setName("amount");
        value.setDims(Collections.singletonList(dim("Account", "A1")));
        layout.setValueFieldConf(Collections.singletonList(value));
        QingAnalysisDS ds = new QingAnalysisDS();
        ds.setNumber("QDS-1");
        ds.setName(new LocaleString("Sales"));
        ds.setStatus(QingAnalysisDSConstants.Status.SAVE.getValue());
        ds.setModelId(model);
        ds.setBizModelId(bizModel);
        ds.setDataset(dataset);
        // The layout is set twice: as JSON in data and as the object in dataModel.
        ds.setData(JSON.toJSONString(layout));
        ds.setDataModel(layout);
        ds.setCreatorId(11409L);
        ds.setModifierId(11409L);
        ds.setCreateTime(new Date());

        QingAnalysisDSService service = QingAnalysisDSService.getInstance();
        long id = service.save(ds);
        QingAnalysisDS read = service.load(id);
        assertEquals("QDS-1", read.getNumber());
        assertEquals("Entity", read.getDataModel().getTextFields().get(0).getDimNumber());
        // The message is matched with contains, and the whole message is shown if it does not
        // match.
        KDBizException unassigned = assertThrows(KDBizException.class, () -> service.publishCheck(id, new FormView(null, null)));
        assertTrue(unassigned.getMessage().contains("未赋值变量"), unassigned.getMessage());

        long copy = service.copy(id);
        assertNotEquals(id, copy);
        // The copy's name is the original name with "copy" appended and no separator: "Sales"
        // becomes "Salescopy".
        assertEquals("Salescopy", service.load(copy).getName().getLocaleValue());
        service.updateStatus(QingAnalysisDSConstants.Status.PUBLISH, Collections.singletonList(copy));
        assertEquals("1", service.queryStatus(Collections.singletonList(copy)).get(0).getString("status"));
        // Publishing the copy sets it to "1". The original keeps "0", the value it has from being
        // saved with the SAVE status.
        assertEquals("0", service.load(id).getStatus());

        FormView view = new FormView(null, null);
        // With no value-field dimensions the check returns null. It reports the problem as a
        // notice on the view instead of throwing.
        layout.setValueFields(Collections.<String>emptyList());
        assertNull(service.checkFieldIsComplete(model, layout, view));
        assertEquals("组成数值字段维度至少有一个维度。", view.getNotices().get(0).getMessage());

        service.delete(Arrays.asList(id, copy));
        // Once deleted, loading the copy throws instead of returning an empty source.
        assertThrows(KDBizException.class, () -> service.load(copy));
    }
}
