package kd.epm.eb.business.quote.utils;

import java.util.List;

import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * Base of the helpers that record the references a kind of resource makes.
 */
public class BaseQuoteUtils {

    public BaseQuoteUtils() {
    }

    /**
     * Records the references; nothing is done for none.
     */
    protected void saveQuote(List<MemberQuoteDao> quotes) {
        // A null or empty list never reaches QuoteSave, which iterates its list without a null
        // check.
        if (quotes != null && !quotes.isEmpty()) {
            QuoteSave.get().save(quotes);
        }
    }
}
