/*
 * Describes a table of a template: its name, its columns as a list of TableColumn pairs, and a
 * columnjson text. The list and the text are not kept in step, because each setter changes only
 * its own field.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.List;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;

public class ApplyTemplateTableCfgEntity {
    private List<TableColumn> columnList;
    private String columnjson;
    private String tablename;

    public List<TableColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<TableColumn> columnList) {
        this.columnList = columnList;
    }

    public String getColumnjson() {
        return columnjson;
    }

    public void setColumnjson(String columnjson) {
        this.columnjson = columnjson;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

}
