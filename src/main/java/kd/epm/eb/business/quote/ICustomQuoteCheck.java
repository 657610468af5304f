package kd.epm.eb.business.quote;

public interface ICustomQuoteCheck {
}
