/*
 * Checks CurrencyConvertServiceImpl's conversion by scheme, by range and by entity. Cells stored
 * in an OlapCube under a source currency are written again under each target currency of the
 * schemes that cover them, at the scheme's rate for a rated metric. prepare saves the shared
 * model, members, dataset and one scheme once for the class; the second test builds its own model
 * with two schemes for one currency.
 */
package kd.epm.eb.business.currencyConvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Cells of a scheme's entities in its source currency are translated at the period's rate into the target currency. */
class CurrencyConvertServiceImplTest {

    private static final long MODEL = 11201L;
    /**
     * The cube of dataset 11291, which prepare saves; the second test uses eb_cube_11292 for its
     * dataset 11292 in the same way.
     */
    private static final String CUBE = "eb_cube_11291";

    /**
     * Saves a dimension of MODEL, with its member tree as membermodel and seq as dseq.
     */
    private static long dim(String number, String tree, int seq) {
        return save("epm_dimension", "model", MODEL, "number", number, "name", number, "membermodel", tree, "dseq", seq).getLong("id");
    }

    private static DynamicObject member(String tree, String number) {
        return save(tree, "model", MODEL, "number", number, "name", number);
    }

    private static Map<String, String> cell(String currency, String metric) {
        // LinkedHashMap keeps the members in dseq order, from Entity through Metric. Cells built
        // here differ only in currency and metric.
        Map<String, String> members = new LinkedHashMap<>();
        members.put("Entity", "E1");
        members.put("Account", "A1");
        members.put("Currency", currency);
        members.put("BudgetPeriod", "FY2026.M01");
        members.put("Metric", metric);
        return members;
    }

    /** A scheme from one currency to another for E1, with a January rate. */
    private static void scheme(long model, long id, DynamicObject from, DynamicObject to, String rate) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_currencyconvertschem");
        // The scheme covers only E1, through entityrang_tag with scope 10, and has one entry row
        // whose meanparities holds the rate.
        scheme.set("id", id);
        scheme.set("model", model);
        scheme.set("number", "CCS" + id);
        scheme.set("currencyraw", from);
        scheme.set("currencyrate", to);
        scheme.set("entityrang_tag", "[{\"number\":\"E1\",\"scope\":10}]");
        Calendar january = Calendar.getInstance();
        // clear() zeroes every field first, so budgetdate carries no time of day taken from the
        // current clock.
        january.clear();
        january.set(2026, Calendar.JANUARY, 31);
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("budgetdate", january.getTime());
        row.set("meanparities", new BigDecimal(rate));
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * Set by the first prepare call so later calls reuse the saved rows rather than saving the
     * model and scheme again. synchronized keeps two callers from both passing the check.
     */
    private static boolean prepared;

    /** The model, its members, the dataset and a USD to CNY scheme for E1 with a January rate of 7. */
    private static synchronized void prepare() {
        if (prepared) {
            return;
        }
        prepared = true;
        save("epm_model", "id", MODEL, "number", "CCM", "name", "CCM");
        dim("Entity", "epm_entitymembertree", 1);
        dim("Account", "epm_accountmembertree", 2);
        dim("Currency", "epm_currencymembertree", 3);
        dim("BudgetPeriod", "epm_bperiodmembertree", 4);
        dim("Metric", "epm_metricmembertree", 5);
        member("epm_entitymembertree", "E1");
        member("epm_entitymembertree", "E2");
        member("epm_currencymembertree", "USD");
        member("epm_currencymembertree", "CNY");
        member("epm_bperiodmembertree", "FY2026.M01");
        // Money has datatype 1 and gets the average-rate entry on A1 below. Ratio has datatype 2
        // and no rate entry, and its value is expected to be copied unchanged.
        DynamicObject money = save("epm_metricmembertree", "model", MODEL, "number", "Money", "name", "Money", "datatype", "1");
        save("epm_metricmembertree", "model", MODEL, "number", "Ratio", "name", "Ratio", "datatype", "2");
        DynamicObject account = member("epm_accountmembertree", "A1");
        DynamicObject rate = account.getDynamicObjectCollection("rateentry").addNew();
        rate.set("metric", money.getLong("id"));
        rate.set("ratetype", CurrencyConvertScheme.RateEnum.AverageRate.getKey());
        SaveServiceHelper.save(new DynamicObject[]{account});
        save("eb_dataset", "id", 11291L, "model", MODEL, "number", "DS1", "name", "DS1");

        // The scheme refers to these bd_currency rows, while the cells use the currency members
        // with the same numbers.
        DynamicObject usd = save("bd_currency", "number", "USD", "name", "US Dollar");
        DynamicObject cny = save("bd_currency", "number", "CNY", "name", "Renminbi");
        scheme(MODEL, 11221L, usd, cny, "7");

    }

    @Test
    void schemeEntitiesAreTranslatedAtThePeriodRate() {
        prepare();
        OlapCube cube = OlapCube.get(CUBE);
        // Three source cells in USD: E1 Money 100, E1 Ratio 0.25 and E2 Money 50. E2 lies outside
        // the scheme's entity range.
        cube.save(cell("USD", "Money"), "FMONEY", new BigDecimal("100"), false);
        cube.save(cell("USD", "Ratio"), "FMONEY", new BigDecimal("0.25"), false);
        Map<String, String> other = cell("USD", "Money");
        other.put("Entity", "E2");
        cube.save(other, "FMONEY", new BigDecimal("50"), false);

        assertTrue(CurrencyConvertServiceImpl.getInstance().executeConvertByScheme(MODEL, 11221L));

        // 100 USD at the rate 7 gives 700 CNY. The Ratio cell is carried over as 0.25 without the
        // rate, and E2 gets no CNY cell at all.
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) cube.value(cell("CNY", "Money"), "FMONEY")));
        assertEquals(0, new BigDecimal("0.25").compareTo((BigDecimal) cube.value(cell("CNY", "Ratio"), "FMONEY")));
        other.put("Currency", "CNY");
        assertNull(cube.value(other, "FMONEY"));
        DynamicObject log = QueryServiceHelper.queryOne("eb_currencyconvertlog", "status,convertrange",
                new QFilter[]{new QFilter("model", "=", MODEL)});
        // The status text says that the conversion succeeded.
        assertEquals("折算成功", log.getString("status"));

        // No scheme 11299 is saved, so the run returns false rather than throwing. Converting E2
        // by entity with an empty first set throws instead.
        assertFalse(CurrencyConvertServiceImpl.getInstance().executeConvertByScheme(MODEL, 11299L));
        assertThrows(CurrencyConvertException.class, () -> CurrencyConvertServiceImpl.getInstance()
                .executeConvertByEntity(MODEL, 11291L, "T1", Collections.<String>emptySet(), new HashSet<>(Collections.singleton("E2"))));
    }

    /** A range run over two versions where E1's USD has two schemes, to CNY at 7 and to EUR at 0.5: each version gets both. */
    @Test
    void everySchemeOfASourceCurrencyIsSaved() {
        long model = 11202L;
        save("epm_model", "id", model, "number", "CCR", "name", "CCR");
        String[][] dims = {{"Entity", "epm_entitymembertree", "E1"}, {"Account", "epm_accountmembertree", "A1"},
                {"Currency", "epm_currencymembertree", "USD"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2026.M01"},
                {"Metric", "epm_metricmembertree", "Money"}, {"Version", "epm_versionmembertree", "V1"}};
        // range maps each dimension to the members to convert. The loop fills it with the single
        // member of each row, and V2 is added to Version after the loop.
        Map<String, Set<String>> range = new HashMap<>();
        Map<String, String> members = new LinkedHashMap<>();
        DynamicObject[] saved = new DynamicObject[dims.length];
        for (int i = 0; i < dims.length; i++) {
            save("epm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0], "membermodel", dims[i][1], "dseq", i + 1);
            saved[i] = save(dims[i][1], "model", model, "number", dims[i][2], "name", dims[i][2]);
            members.put(dims[i][0], dims[i][2]);
            range.put(dims[i][0], new HashSet<>(Collections.singleton(dims[i][2])));
        }
        // saved[1] is A1 and saved[4] is Money, giving the same average-rate link as in prepare.
        DynamicObject rate = saved[1].getDynamicObjectCollection("rateentry").addNew();
        rate.set("metric", saved[4].getLong("id"));
        rate.set("ratetype", CurrencyConvertScheme.RateEnum.AverageRate.getKey());
        SaveServiceHelper.save(new DynamicObject[]{saved[1]});
        save("epm_versionmembertree", "model", model, "number", "V2", "name", "V2");
        range.get("Version").add("V2");
        save("eb_dataset", "id", 11292L, "model", model, "number", "DS2", "name", "DS2");
        DynamicObject usd = save("bd_currency", "number", "USD", "name", "US Dollar");
        scheme(model, 11231L, usd, save("bd_currency", "number", "CNY", "name", "CNY"), "7");
        scheme(model, 11232L, usd, save("bd_currency", "number", "EUR", "name", "EUR"), "0.5");
        OlapCube cube = OlapCube.get("eb_cube_11292");
        // members is reused: after this loop it holds V2, and the checks below overwrite Version
        // and Currency in place.
        for (String version : new String[]{"V1", "V2"}) {
            members.put("Version", version);
            cube.save(members, "FMONEY", new BigDecimal("100"), false);
        }

        // Both schemes have USD as their source, so each source cell yields two target cells: 100
        // × 7 = 700 in CNY and 100 × 0.5 = 50 in EUR, in both V1 and V2.
        assertTrue(CurrencyConvertServiceImpl.getInstance().executeConvertByRange(model, 11292L, "T1", range));

        for (String version : new String[]{"V1", "V2"}) {
            members.put("Version", version);
            members.put("Currency", "CNY");
            assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) cube.value(members, "FMONEY")));
            members.put("Currency", "EUR");
            assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) cube.value(members, "FMONEY")));
        }
    }

    @Test
    void rangesOutsideTheSchemesAreRefused() {
        prepare();
        Map<String, Set<String>> noCurrency = new HashMap<>();
        noCurrency.put("Entity", new HashSet<>(Collections.singleton("E1")));
        // A range holding only Entity is refused with an exception whose message names Account or
        // Currency; the check accepts either word.
        CurrencyConvertException missing = assertThrows(CurrencyConvertException.class,
                () -> CurrencyConvertServiceImpl.getInstance().executeConvertByRange(MODEL, 11291L, "T1", noCurrency));
        assertTrue(missing.getMessage().contains("Account") || missing.getMessage().contains("Currency"), missing.getMessage());

        Map<String, Set<String>> otherPeriod = new HashMap<>();
        otherPeriod.put("Entity", new HashSet<>(Collections.singleton("E1")));
        otherPeriod.put("Account", new HashSet<>(Collections.singleton("A1")));
        otherPeriod.put("Currency", new HashSet<>(Collections.singleton("USD")));
        // Every dimension is given, but the period is M05 and the scheme has a rate row only for
        // M01, so this range also throws.
        otherPeriod.put("BudgetPeriod", new HashSet<>(Collections.singleton("FY2026.M05")));
        otherPeriod.put("Metric", new HashSet<>(Collections.singleton("Money")));
        assertThrows(CurrencyConvertException.class,
                () -> CurrencyConvertServiceImpl.getInstance().executeConvertByRange(MODEL, 11291L, "T1", otherPeriod));
        // An empty range is not an error: the run simply returns false.
        assertFalse(CurrencyConvertServiceImpl.getInstance().executeConvertByRange(MODEL, 11291L, "T1", new HashMap<String, Set<String>>()));
    }
}
