package kd.epm.eb.business.forecast;

/**
 * Constants of forecasting.
 */
public class ForecastConstants {

    private ForecastConstants() {
    }

    /**
     * State of a forecast record or of one of its results, as stored in "status".
     */
    public enum Status {
        /**
         * These codes are what "status" holds; changing one changes the meaning of stored records.
         */
        INIT("0"),
        DOING("1"),
        PREDICT("2"),
        SUCCESS("3"),
        FAIL("4");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Only SUCCESS and FAIL end a run; PREDICT and DOING are still in progress.
         */
        public boolean isFinished() {
            return this == SUCCESS || this == FAIL;
        }

        public static Status of(String value) {
            for (Status status : values()) {
                // A null or unknown code matches nothing, so of gives null.
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }
}
