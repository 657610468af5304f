/*
 * Business exception for currency-conversion failures that carries only a message, passed straight
 * to the platform's base exception.
 */
package kd.epm.eb.business.currencyConvert;

import kd.bos.exception.KDBizException;

/**
 * 外币折算的业务异常（如没有可用的折算方案、执行范围中有不存在的维度）。
 */
public class CurrencyConvertException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public CurrencyConvertException(String message) {
        super(message);
    }
}
