package kd.epm.eb.common.currencyConvert;

public class CurrencyConvertCache {

    private static final CurrencyConvertCache INSTANCE = new CurrencyConvertCache();

    private CurrencyConvertCache() {
    }

    public static CurrencyConvertCache getInstance() {
        return INSTANCE;
    }

}
