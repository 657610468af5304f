/*
 * Data holder for one currency-conversion scheme with no logic of its own. Rates are nested by
 * rate type and then by period number, and the rate-type keys come from the nested enum, so a
 * lookup reads rates.get(RateEnum.closingRate.getKey()).get(periodNumber).
 */
package kd.epm.eb.business.currencyConvert;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 外币折算方案：方案 id、编码、名称，组织范围，汇率是否倒数（back）与精度（scale），原币与目标币编码以及汇率：汇率类型 -> 期间编码 -> 汇率，和方案覆盖的全部期间编码。
 */
public class CurrencyConvertScheme {

    private String id;

    private String number;

    private String name;

    private String entityrang;

    private boolean back;

    /**
     * Kept as a string; any numeric use has to parse it first.
     */
    private String scale;

    private String sourceCurrency;

    private String targetCurrency;

    /**
     * Unordered set that starts empty, not null, so callers can add to it at once.
     */
    private Set<String> allPeriodNumbers = new HashSet<>(16);

    /**
     * Outer key is a RateEnum key, inner key a period number; it starts as an empty map, and a
     * missing type or period gives null on get.
     */
    private Map<String, Map<String, BigDecimal>> rates = new HashMap<>(4);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityrang() {
        return entityrang;
    }

    public void setEntityrang(String entityrang) {
        this.entityrang = entityrang;
    }

    public boolean isBack() {
        return back;
    }

    public void setBack(boolean back) {
        this.back = back;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getSourceCurrency() {
        return sourceCurrency;
    }

    public void setSourceCurrency(String sourceCurrency) {
        this.sourceCurrency = sourceCurrency;
    }

    public String getTargetCurrency() {
        return targetCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public Set<String> getAllPeriodNumbers() {
        return allPeriodNumbers;
    }

    public void setAllPeriodNumbers(Set<String> allPeriodNumbers) {
        this.allPeriodNumbers = allPeriodNumbers;
    }

    /**
     * Returns the live map, so callers fill the rates in place.
     */
    public Map<String, Map<String, BigDecimal>> getRates() {
        return rates;
    }

    public void setRates(Map<String, Map<String, BigDecimal>> rates) {
        this.rates = rates;
    }

    /**
     * 汇率类型，key 与科目汇率分录的汇率类型（ratetype）取值一致
     */
    public enum RateEnum {
        /**
         * 本期平均汇率
         */
        AverageRate("1"),
        /**
         * 本年平均汇率
         */
        totalAverageRate("2"),
        /**
         * 期末汇率
         */
        closingRate("3");

        /**
         * Stored string that must match the rate-type values in the rate entry rows for lookups to
         * find anything.
         */
        private final String key;

        RateEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
