package kd.epm.eb.business.quote;

import java.io.Serializable;

/**
 * The outcome of a reference check: whether something still refers to the checked members, and
 * the message that says what.
 */
public class QuoteCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Nothing refers to the members. */
    public static final QuoteCheckResult PASS_RESULT = new QuoteCheckResult(false, "");

    private final boolean quote;
    /**
     * PASS_RESULT is one shared instance, so setMsg on it is seen by every holder.
     */
    private String msg;

    public QuoteCheckResult(boolean quote, String msg) {
        this.quote = quote;
        this.msg = msg;
    }

    public boolean isQuote() {
        return quote;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The result of both checks: referenced when either is, with both messages (comma separated).
     * This result is not changed, so the shared pass result stays as it is.
     */
    public QuoteCheckResult merge(QuoteCheckResult other) {
        // A result that is not referenced adds nothing, so this one is returned unchanged.
        if (other == null || !other.quote) {
            return this;
        }
        if (!quote) {
            // A new object is made so this result, possibly the shared pass result, keeps its
            // state.
            return new QuoteCheckResult(true, other.msg);
        }
        String left = msg == null ? "" : msg;
        // "a" merged with "b" gives "a,b", and "a," with "b" also gives "a,b". An empty left
        // message gives just "b".
        String sep = left.isEmpty() || left.endsWith(",") ? "" : ",";
        return new QuoteCheckResult(true, left + sep + (other.msg == null ? "" : other.msg));
    }
}
