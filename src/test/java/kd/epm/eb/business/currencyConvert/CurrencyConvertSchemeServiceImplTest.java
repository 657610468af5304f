/*
 * Builds a USD-to-CNY translation scheme with three dated rate rows, reads it back by id and
 * checks the currencies, the back flag, the period numbers and the per-period rate maps. The rate
 * rows are added out of date order. A second test sets up a model with an Entity dimension and
 * member E1 and two schemes covering E1, only one of which has a rate row. Only the scheme with
 * rates may be listed for E1 and USD.
 */
package kd.epm.eb.business.currencyConvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A translation scheme's dated rates become rates per period, a zero rate keeping the last one given. */
class CurrencyConvertSchemeServiceImplTest {

    /**
     * c.clear() zeroes every field before setting the date, so the result is midnight on the 15th
     * with no leftover time of day; month is 1-based here and shifted to Calendar's 0-based month,
     * e.g. date(2026, 3) gives 15 March 2026.
     */
    private static Date date(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 15);
        return c.getTime();
    }

    /**
     * Appends one row to the scheme's entryentity: mean goes to meanparities, addMean to
     * addmeanparities and end to endparities, each parsed from a string so the decimal is exact.
     */
    private static void rate(DynamicObject scheme, Date date, String mean, String addMean, String end) {
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("budgetdate", date);
        row.set("meanparities", new BigDecimal(mean));
        row.set("addmeanparities", new BigDecimal(addMean));
        row.set("endparities", new BigDecimal(end));
    }

    /**
     * Returns an unsaved bd_currency record; the caller saves it together with the scheme.
     */
    private static DynamicObject currency(long id, String number, String name) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", id);
        currency.set("number", number);
        currency.set("name", name);
        return currency;
    }

    @Test
    void ratesArePerPeriodAndZeroRatesKeepThePreviousOne() {
        DynamicObject usd = currency(9901L, "USD", "US Dollar");
        DynamicObject cny = currency(9902L, "CNY", "Renminbi");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_currencyconvertschem");
        scheme.set("id", 9903L);
        scheme.set("number", "CC-01");
        scheme.set("name", "USD to CNY");
        scheme.set("currencyraw", usd);
        scheme.set("currencyrate", cny);
        scheme.set("paritiesoverturn", Boolean.TRUE);
        scheme.set("paritiesprecision", "4");
        // Trace once the rows are sorted by date. January sets average 7.10, total average 7.10
        // and closing 7.20. February's zero average and closing keep 7.10 and 7.20, and its total
        // average is 7.05. March's zero average keeps 7.10, and its closing is 7.30.
        rate(scheme, date(2026, 3), "0", "7.08", "7.30");
        rate(scheme, date(2026, 1), "7.10", "7.10", "7.20");
        rate(scheme, date(2026, 2), "0", "7.05", "0");
        SaveServiceHelper.save(new DynamicObject[]{usd, cny, scheme});

        // No scheme is saved under "9999", so only one scheme comes back.
        List<CurrencyConvertScheme> schemes = CurrencyConvertSchemeServiceImpl.getInstance()
                .getSchemeByIds(Arrays.asList("9903", "9999"));

        assertEquals(1, schemes.size());
        CurrencyConvertScheme read = schemes.get(0);
        assertEquals("USD", read.getSourceCurrency());
        assertEquals("CNY", read.getTargetCurrency());
        assertTrue(read.isBack());
        // Each rate date becomes a period number of the form FY<year>.M<two-digit month>, one per
        // distinct month.
        assertEquals(new HashSet<>(Arrays.asList("FY2026.M01", "FY2026.M02", "FY2026.M03")), read.getAllPeriodNumbers());
        // The average map follows meanparities, the closing map endparities and the total average
        // map addmeanparities, as the expected values show.
        Map<String, BigDecimal> average = read.getRates().get(CurrencyConvertScheme.RateEnum.AverageRate.getKey());
        Map<String, BigDecimal> closing = read.getRates().get(CurrencyConvertScheme.RateEnum.closingRate.getKey());
        Map<String, BigDecimal> total = read.getRates().get(CurrencyConvertScheme.RateEnum.totalAverageRate.getKey());
        // compareTo is used instead of equals so that a difference of scale, such as 7.1 against
        // 7.10, does not fail the check.
        assertEquals(0, new BigDecimal("7.10").compareTo(average.get("FY2026.M03")));
        assertEquals(0, new BigDecimal("7.20").compareTo(closing.get("FY2026.M02")));
        assertEquals(0, new BigDecimal("7.30").compareTo(closing.get("FY2026.M03")));
        assertEquals(0, new BigDecimal("7.05").compareTo(total.get("FY2026.M02")));

        List<CurrencyConvertSchemeVo> vos = CurrencyConvertSchemeServiceImpl.getInstance()
                .getSchemeVoByIds(Collections.singletonList("9903"));
        // The scheme's display name is the source currency name, the jiantou separator, then the
        // target currency name.
        assertEquals("US Dollar" + CurrencyConvertSchemeServiceImpl.jiantou + "Renminbi", vos.get(0).getName());
        // An empty id list yields an empty result.
        assertFalse(CurrencyConvertSchemeServiceImpl.getInstance().getSchemeByIds(Collections.<String>emptyList()).iterator().hasNext());
    }

    @Test
    void aSchemeWithoutRatesIsLeftOutOfAnEntitysSchemes() {
        long model = 9910L;
        save("epm_model", "id", model, "number", "CCS2", "name", "CCS2");
        // The Entity dimension names epm_entitymembertree as its member form, where E1 is saved
        // next.
        save("epm_dimension", "model", model, "number", "Entity", "name", "Entity", "membermodel", "epm_entitymembertree", "dseq", 1);
        save("epm_entitymembertree", "model", model, "number", "E1", "name", "E1");
        DynamicObject usd = currency(9911L, "USD", "US Dollar");
        DynamicObject cny = currency(9912L, "CNY", "Renminbi");
        DynamicObject[] schemes = new DynamicObject[2];
        // The two schemes differ only in id (9913 and 9914) and share the same model, currencies
        // and E1 range.
        for (int i = 0; i < schemes.length; i++) {
            schemes[i] = BusinessDataServiceHelper.newDynamicObject("eb_currencyconvertschem");
            schemes[i].set("id", 9913L + i);
            schemes[i].set("model", model);
            schemes[i].set("currencyraw", usd);
            schemes[i].set("currencyrate", cny);
            schemes[i].set("entityrang_tag", "[{\"number\":\"E1\",\"scope\":10}]");
        }
        // Only schemes[0] gets a rate row, so schemes[1] has none.
        rate(schemes[0], date(2026, 1), "7", "7", "7");
        SaveServiceHelper.save(new DynamicObject[]{usd, cny, schemes[0], schemes[1]});

        Map<String, Map<String, List<CurrencyConvertScheme>>> byEntity = CurrencyConvertSchemeServiceImpl.getInstance()
                .getSchemeByModelIdAndEntityCollection(model, Collections.singleton("E1"));

        // The result is keyed by entity number, then by source currency number.
        List<CurrencyConvertScheme> fromUsd = byEntity.get("E1").get("USD");
        assertEquals(1, fromUsd.size());
        assertEquals("9913", fromUsd.get(0).getId());
    }
}
