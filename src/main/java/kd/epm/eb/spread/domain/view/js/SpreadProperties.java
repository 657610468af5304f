package kd.epm.eb.spread.domain.view.js;

/**
 * Keys of the messages exchanged with the spreadsheet control.
 */
public final class SpreadProperties {

    /**
     * Holds constants only and is never instantiated.
     */
    private SpreadProperties() {
    }

    /**
     * The keys of a cell in an update-values message: row, column, value.
     */
    public enum UpdataValueMethod {

        R("r"),

        C("c"),

        V("v");

        private final String key;

        UpdataValueMethod(String key) {
            this.key = key;
        }

        /**
         * The short key written into the message for this field, e.g. "r" for R.
         */
        public String k() {
            return key;
        }
    }
}
