/*
 * Checks two date rules of a model. First, its begin date, derived from the start year and begin
 * month, and the refusal of effective dates before it. Second, the filtering of an org tree down
 * to the members valid in one period, each shown under the name in effect at that time. Each org
 * carries a business change row and a name change row, both effective from the same day.
 */
package kd.epm.eb.model.utils;

import static kd.epm.eb.TestStore.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Dates of a model's first year, and the organisations valid in a period under their names then. */
class EntityVersioningUtilTest {

    /**
     * Parses and formats plain days, with no time part.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Saves the member first so it exists, then adds one business change of the given type and one
     * name change, both effective from the given day, and saves again.
     */
    private static DynamicObject org(long model, String number, String changeType, String from, String newName) throws Exception {
        DynamicObject org = save("epm_entitymembertree", "model", model, "number", number, "name", number,
                "isleaf", true, "longnumber", "Entity!" + number, "dseq", 1);
        DynamicObject change = org.getDynamicObjectCollection("bizchangerds").addNew();
        change.set("changetype", changeType);
        change.set("bizeffdate", DAY.parse(from));
        DynamicObject name = org.getDynamicObjectCollection("namechangerds").addNew();
        name.set("namerds", newName);
        name.set("nameeffdate", DAY.parse(from));
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    @Test
    void modelStartDateAndOrgTreeOfAPeriod() throws Exception {
        // year index 28 is 2024; the year begins in April of the year before
        long model = save("epm_model", "number", "EVU_D5", "startfy", 28, "beginperiod", 4, "beginyearofmonth", "1").getLong("id");
        assertEquals("2023-04-01", DAY.format(EntityVersioningUtil.getModelBeginDate(model)));
        // An empty string means the date is accepted. The first day itself passes; the day before
        // it is refused with a message that names the begin date.
        assertEquals("", EntityVersioningUtil.checkModelDate(model, DAY.parse("2023-04-01")));
        assertEquals("生效日期不可为空且不可早于2023-04-01。", EntityVersioningUtil.checkModelDate(model, DAY.parse("2023-03-31")));

        // Period M06 runs from the first to the thirtieth of month 6.
        long period = save("epm_periodmembertree", "model", model, "number", "M06",
                "effmonth", 6, "effday", 1, "expmonth", 6, "expday", 30).getLong("id");
        // The root Entity member is not a leaf and has dseq 0, so it sorts first.
        save("epm_entitymembertree", "model", model, "number", "Entity", "name", "Entity", "isleaf", false, "longnumber", "Entity", "dseq", 0);
        // E1 has change type 0, effective years before the period, so it is expected to stay under
        // its new name.
        org(model, "E1", "0", "2020-01-01", "E1 renamed");
        // E2 has the same type but takes effect only years after the period, so it is expected to
        // be dropped.
        org(model, "E2", "0", "2030-01-01", "E2 later");
        // E3 has change type 2, effective before the period, and is expected to be dropped.
        org(model, "E3", "2", "2021-05-01", "E3 wound up");
        DynamicObjectCollection tree = QueryServiceHelper.query("epm_entitymembertree", "id,number,name",
                new QFilter[]{new QFilter("model", "=", model)}, "dseq");

        // Filters the collection in place, removing rows and replacing names, so the tree itself
        // is asserted afterwards.
        EntityVersioningUtil.filterVersionOrgTree(tree, model, "FY2024", period);

        assertEquals("Entity:Entity,E1:E1 renamed", tree.stream()
                .map(o -> o.getString("number") + ":" + o.getString("name")).collect(Collectors.joining(",")));
    }
}
