/*
 * Carries the outcome of running report sections: error messages and POI sheets, each keyed by a
 * Long section id, plus a streaming workbook. Each map starts as an empty LinkedHashMap, so
 * iteration follows the order in which entries were put.
 */
package kd.epm.eb.common.analysereport.pojo.section;

import java.util.LinkedHashMap;
import org.apache.poi.ss.usermodel.Sheet;
import java.util.Map;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class RptSectionExecResult {
    /**
     * A map passed to the setter replaces this one, so insertion order then holds only if the
     * caller's map keeps it.
     */
    private Map<Long, String> errorSectionInfo = new LinkedHashMap<>();
    private Map<Long, Sheet> tables = new LinkedHashMap<>();
    private SXSSFWorkbook workbook;

    public Map<Long, String> getErrorSectionInfo() {
        return errorSectionInfo;
    }

    public void setErrorSectionInfo(Map<Long, String> errorSectionInfo) {
        this.errorSectionInfo = errorSectionInfo;
    }

    public Map<Long, Sheet> getTables() {
        return tables;
    }

    public void setTables(Map<Long, Sheet> tables) {
        this.tables = tables;
    }

    public SXSSFWorkbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(SXSSFWorkbook workbook) {
        this.workbook = workbook;
    }

}
