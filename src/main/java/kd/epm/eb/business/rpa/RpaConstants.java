package kd.epm.eb.business.rpa;

/**
 * Constants of RPA integration.
 */
public class RpaConstants {

    /**
     * Holds constants only and is never instantiated.
     */
    private RpaConstants() {
    }

    /**
     * Kinds of workbook an RPA robot hands over.
     */
    public enum FileType {
        /**
         * Extensions carry no leading dot.
         */
        XLS("xls"),
        XLSX("xlsx");

        private final String extension;

        FileType(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    /**
     * Whether an RPA scheme is in use, as stored in "status".
     */
    public enum Status {
        /**
         * Stored as the strings "1" and "0", not the enum name, so compare through getValue().
         */
        ENABLE("1"),
        DISABLE("0");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
