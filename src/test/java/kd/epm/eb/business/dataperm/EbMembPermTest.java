/*
 * Drives the EbMembPerm member-picker hooks against an EntityTreeFixture tree and inspects the
 * ListShowParameter they fill. The first test overrides the model and dimension lookups on an
 * anonymous plugin. It checks that optional numbers E1,E2 become both an id filter and the
 * picker's select range, and that multi-select stays on. The second saves a business model whose
 * view entry ties the fixture's dimension to a view and opens the picker through switchDimNewF7. A
 * picked member then goes back through the close callback, and the view id must land in the form's
 * page cache.
 */
package kd.epm.eb.business.dataperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.TestStore;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.tree.EntityTreeFixture;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonMethod;

/**
 * A form's member field opens the member picker limited to the optional members, multi-select as its list is; a field
 * returning views opens on its business model's view and keeps the view of the member picked.
 */
class EbMembPermTest {

    @Test
    void leftTreePickerIsLimitedToTheOptionalMembers() {
        EntityTreeFixture t = new EntityTreeFixture("PERM_M2");
        // Only the model id and dimension number are overridden, so E1 and E2 are resolved in the
        // fixture model's Entity dimension.
        EbMembPerm plugin = new EbMembPerm() {
            @Override
            public Long getModelId() {
                return t.model;
            }

            @Override
            public String getCurrentDimNumber(String controlKey) {
                return "Entity";
            }
        };
        BasedataEdit edit = new BasedataEdit();
        edit.setKey("entity");
        ListShowParameter list = new ListShowParameter();
        list.setMultiSelect(true);
        LeftTreeF7Parameter f7 = new LeftTreeF7Parameter();
        // Optional members are given as a comma-separated string of member numbers.
        f7.setOptionalNumber("E1,E2");
        plugin.switchLeftTreeF7(new BeforeF7SelectEvent(edit, null, 0, list), 0L, f7);

        // Multi-select set on the list before the call is still on afterwards.
        assertTrue(list.isMultiSelect());
        // The picker parameter travels as a JSON string in the custom param Member_F7_Param.
        MemberF7Parameter shown = JSON.parseObject((String) list.getCustomParam("Member_F7_Param"), MemberF7Parameter.class);
        assertEquals(new HashSet<>(Arrays.asList(t.e1, t.e2)), shown.getSelectRangeIds());
        // The id filter's value is compared as a set, so its order does not matter; the whole
        // filter list is the failure message.
        assertTrue(list.getListFilterParameter().getQFilters().stream().anyMatch(f -> "id".equals(f.getProperty())
                && new HashSet<>(Arrays.asList(t.e1, t.e2)).equals(new HashSet<Object>((java.util.Collection<?>) f.getValue()))),
                list.getListFilterParameter().getQFilters().toString());
    }

    /**
     * Named plugin for the second test that also supplies the member key "entity", the same key
     * that ends the page-cache key dimViewId_entity checked at the end.
     */
    static class Plugin extends AbstractFormPlugin implements EbMembPerm, CommonMethod {
        private final long model;

        Plugin(long model) {
            this.model = model;
        }

        @Override
        public Long getModelId() {
            return model;
        }

        @Override
        public String getCurrentDimNumber(String controlKey) {
            return "Entity";
        }

        @Override
        public String getMemberF7KeyStr() {
            return "entity";
        }
    }

    @Test
    void memberFieldPicksInTheViewOfTheBusinessModel() {
        EntityTreeFixture t = new EntityTreeFixture("PERMV_M2");
        long view = t.view();
        DynamicObject bizModel = TestStore.save("eb_businessmodel", "number", "PERMV_BM", "model", t.model);
        DynamicObject viewRow = bizModel.getDynamicObjectCollection("viewentry").addNew();
        viewRow.set("dimension", t.dimension);
        viewRow.set("view", view);
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
        Plugin plugin = new Plugin(t.model);
        // A bare FormView is set as the plugin's view so its page cache can be read after the
        // callback.
        FormView form = new FormView(null, null);
        plugin.setView(form);
        BasedataEdit edit = new BasedataEdit();
        edit.setKey("entity");
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("epm_entitymembertree");
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, new DynamicSimpleProperty("entity", Long.class, null), 0, list);
        evt.setSourceMethod("getLookUpList");
        // The business model's id is what ties the picker to the view saved in its viewentry row.
        plugin.switchDimNewF7(evt, bizModel.getLong("id"));

        // The list filter is a single id-in over t.root and t.e11, in that order.
        assertEquals("[id in (" + t.root + "," + t.e11 + ")]", list.getListFilterParameter().getQFilters().toString());
        MemberF7Parameter shown = JSON.parseObject((String) list.getCustomParam("Member_F7_Param"), MemberF7Parameter.class);
        Map<String, String> picked = new HashMap<>();
        picked.put("id", String.valueOf(t.e11));
        picked.put("ty", "A");
        // returnData turns the picked E11, given with id and type "A", into selected rows whose
        // pid is t.root.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) NewF7Utils.returnData(shown, Collections.singletonMap("E11", picked), new HashMap<>());
        assertEquals(t.root, rows.get(0).getDataMap().get("pid"));
        // The close callback stores the picked member's view id under dimViewId_entity in the page
        // cache.
        plugin.dealMemberF7CloseCallback(new AfterF7SelectEvent(edit, rows, null, 0));
        assertEquals(String.valueOf(view), form.getPageCache().get("dimViewId_entity"));
    }
}
