package kd.epm.eb.business.qinganalysis;

/**
 * Constants of light-analysis data sources.
 */
public class QingAnalysisDSConstants {

    private QingAnalysisDSConstants() {
    }

    /**
     * State of a data source, as stored in "status": saved (being edited) or published.
     */
    public enum Status {
        /**
         * The strings are what stored rows hold, so changing them strands data sources already
         * saved.
         */
        SAVE("0"),
        PUBLISH("1");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
