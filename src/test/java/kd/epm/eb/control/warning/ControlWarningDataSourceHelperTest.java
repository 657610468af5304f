/*
 * Checks the budget-control warning path end to end against the shared control fixture. A bill
 * occupies budget, and rows written straight into the warning tables describe a scheme, its rule,
 * its org and account scope and its receiver. The data-source helper turns these into a report,
 * which the message compiler renders. A second test builds a report by hand to check that member
 * names go into the message as they are. Ids in the 13100 and 13200 ranges tie the inserted rows
 * together, so each id must match across every insert that refers to it.
 */
package kd.epm.eb.control.warning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.TestStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.BgControlFixture;
import kd.epm.eb.control.face.IBudgetBalance;

/** A warning scheme over an org and an account warns the org's receiver when the occupation crosses the rule's line. */
class ControlWarningDataSourceHelperTest {

    /**
     * Looks up an id by number and model together, so a row of another model with the same number
     * is not picked up.
     */
    private static long id(String entity, String number, long modelId) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number),
                new QFilter("model", "=", modelId)}).getLong("id");
    }

    /**
     * Builds a parameterised insert with one placeholder per value, e.g. three values give
     * "?,?,?". It needs at least one value, because String.repeat throws on the negative count
     * that zero values would give.
     */
    private static void insert(String table, String columns, Object... values) {
        DB.execute(BgBaseConstant.epm, "insert into " + table + " (" + columns + ") values (?" + ",?".repeat(values.length - 1) + ")", values);
    }

    @Test
    void occupationOverTheLineIsWarned() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        // The budget cell is shared with the other control tests: what they left occupied counts beside this bill.
        BigDecimal left = new BgControlCallerImpl().queryBalance(fx.modelId, fx.memberMaps(), null).iterator().next().getBalance();
        // Submits a bill of 60 against the shared cell. This alone meets the rule's line of 60
        // below, whatever other tests left occupied.
        new BgControlCallerImpl().requestBudget(fx.newBill("KW-1", "60"), "submit");
        // Read after the submit, this balance supplies the occupation and actual amounts that the
        // rendered message is compared with.
        IBudgetBalance after = new BgControlCallerImpl().queryBalance(fx.modelId, fx.memberMaps(), null).iterator().next();
        long m = fx.modelId, org = id("epm_entitymembertree", "KBUD_ORG", m), acc = id("epm_accountmembertree", "KA1", m);

        // The rule's condition is a single row, occupation >= 60, serialised to JSON into the rule
        // table.
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("occupation");
        row.setCompareType(">=");
        row.getValue().add(new FilterValue("60"));
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(row);
        // Braced placeholders name a member attribute or a figure. With precision 2 set in the
        // scheme, figures are expected with two decimals and grouping.
        String msg = "{Entity.name} {Account.number}: {occupation} of {budget}, {rate}";
        insert("t_eb_controlwarningrule", "fid, fwarningsendtype, fcondition", 13101L, "1", SerializationUtils.toJsonString(condition));
        insert("t_eb_warnningscheme", "fid, fnumber, fstatus, fmodel, fwarnningrule, fwarnningmsg, funit, fprecision", 13100L, "KW", "1", m, 13101L, msg, 0, 2);
        insert("t_eb_warnningscheme_l", "fid, flocaleid, fwarnningmsg", 13100L, "zh_CN", msg);
        // Scopes the scheme to the org here and to the account through target entry 13102.
        // Recipient mapping 13103 sends the org's warnings to person 1001.
        insert("t_eb_warnningentity", "fid, fentity, frange, fisexclude", 13100L, org, "10", "0");
        insert("t_eb_warnningtarget", "fid, fentryid", 13100L, 13102L);
        insert("t_eb_warnningtargetentity", "fentryid, fmember, fdimension, fscope", 13102L, acc, id("epm_dimension", "Account", m), "10");
        insert("t_eb_recipientmapping", "fid, forgtype, fisdefault", 13103L, "user", "0");
        insert("t_eb_recipientmapentry", "fid, fentryid, forg, fstatus", 13103L, 13104L, org, "1");
        insert("t_eb_recipientmapperson", "fentryid, fbasedataid", 13104L, 1001L);
        insert("t_eb_warnningreceiver", "fid, fbasedataid", 13100L, 13103L);

        // Pins the helper's current date to one fixed day so the result does not depend on when
        // the test runs. The ParseException cannot occur for this pattern and literal.
        ControlWarningDataSourceHelper helper = new ControlWarningDataSourceHelper() {
            @Override
            protected Date getCurrentDate() {
                try {
                    return new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-15");
                } catch (java.text.ParseException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // Only scheme 13100 is asked for. A single report is expected, addressed to 1001, the only
        // person mapped to the org.
        DynamicObjectCollection reports = helper.getData(1L, "KW", null, Collections.singleton(13100L));
        assertEquals(1, reports.size());
        DynamicObject report = reports.get(0);
        assertEquals(1001L, report.getLong("receiver"));
        DynamicObject line = report.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(org, line.getLong("orgunit"));
        // The reported balance must equal what was left before the submit minus the bill's 60,
        // e.g. 400 left gives 340. compareTo ignores scale, so 340 and 340.00 match.
        assertEquals(0, left.subtract(new BigDecimal("60")).compareTo(ControlWarningHelper.getValues(line).get("balance")));
        String text = new ControlWarningMessageCompilerHelper().getSingleMessage(report);
        // Locale.ROOT gives comma grouping and a dot decimal point. The expected rate is the
        // actual amount divided by ten, its share of the 1,000 budget in percent, so an actual of
        // 60 gives 6.00%. startsWith leaves room for text after the rate.
        assertTrue(text.startsWith(String.format(Locale.ROOT, "KBUD_ORG KA1: %,.2f of 1,000.00, %.2f%%",
                after.getOccupation(), after.getActual().divide(BigDecimal.TEN))), text);
    }

    @Test
    void aMemberNameWithADollarSignGoesIntoTheMessage() throws Exception {
        BgControlFixture fx = BgControlFixture.get();
        long m = fx.modelId;
        // Saves a second org whose number ends in a dollar sign and whose name holds "$1", which a
        // regex replacement string would read as a group reference.
        TestStore.save("epm_entitymembertree", "number", "KBUD_ORG$", "name", "Org $1", "model", m,
                "dimension", id("epm_dimension", "Entity", m), "longnumber", "KBUD_ORG$", "level", 1, "isleaf", true, "dseq", 2);
        // Drops the model's cache after the new member is saved and before the compiler looks
        // members up.
        ModelCacheContext.removeModel(m);
        String msg = "{Entity.name}: {budget}";
        insert("t_eb_warnningscheme", "fid, fnumber, fstatus, fmodel, fwarnningmsg, funit, fprecision", 13200L, "KW$", "1", m, msg, 0, 2);
        insert("t_eb_warnningscheme_l", "fid, flocaleid, fwarnningmsg", 13200L, "zh_CN", msg);
        // The report is built by hand instead of through getData. It has one line for the new org
        // and one budget figure of 1000, which precision 2 renders as 1,000.00.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bgc_warningreport");
        report.set("model", m);
        report.set("bussmodel", 0L);
        report.set("warnscheme", 13200L);
        DynamicObject line = report.getDynamicObjectCollection("entryentity").addNew();
        line.set("orgunit", id("epm_entitymembertree", "KBUD_ORG$", m));
        line.set("period", id("epm_periodmembertree", "M_M01", m));
        DynamicObject value = line.getDynamicObjectCollection("subentryentity").addNew();
        value.set("type", "budget");
        value.set("value", new BigDecimal("1000"));
        assertEquals("Org $1: 1,000.00", new ControlWarningMessageCompilerHelper().getSingleMessage(report));
    }
}
