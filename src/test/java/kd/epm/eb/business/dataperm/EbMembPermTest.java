package kd.epm.eb.business.dataperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.business.tree.EntityTreeFixture;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/** M2: a form's member field opens the member picker limited to the optional members, multi-select as its list is. */
class EbMembPermTest {

    @Test
    void leftTreePickerIsLimitedToTheOptionalMembers() {
        EntityTreeFixture t = new EntityTreeFixture("PERM_M2");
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
        f7.setOptionalNumber("E1,E2");
        plugin.switchLeftTreeF7(new BeforeF7SelectEvent(edit, null, 0, list), 0L, f7);

        assertTrue(list.isMultiSelect());
        MemberF7Parameter shown = JSON.parseObject((String) list.getCustomParam("Member_F7_Param"), MemberF7Parameter.class);
        assertEquals(new HashSet<>(Arrays.asList(t.e1, t.e2)), shown.getSelectRangeIds());
        assertTrue(list.getListFilterParameter().getQFilters().stream().anyMatch(f -> "id".equals(f.getProperty())
                && new HashSet<>(Arrays.asList(t.e1, t.e2)).equals(new HashSet<Object>((java.util.Collection<?>) f.getValue()))),
                list.getListFilterParameter().getQFilters().toString());
    }
}
