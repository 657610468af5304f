package kd.epm.eb.common.impexp;

/**
 * What the data of a zip entry is.
 */
public enum ZipFileType {
    /** an Excel workbook, written as .xlsx */
    WORKBOOK,
    /** JSON text, written as .json */
    JSON,
    /** a file-service url whose file is copied in */
    URL;
}
