package kd.epm.eb.business.quote;

public class QuoteBuilder {

    private QuoteBuilder() {
    }
}
