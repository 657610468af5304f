package kd.epm.eb.business.quote;

public abstract class AbstractQuoteCheck {
}
