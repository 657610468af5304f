/*
 * Lists the table's script commands; getName gives the command string that data services attach to
 * the table model.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

/**
 * 表格中的js指令
 */
public enum TableCommandEnum {
	REBUILD("rebuildTable"),
	UPDATE_CELL_VAL("updateCellValue"),
	UPDATE_PART_CELL_VAL("updatePartCellValue"),
	ROW_EXPAND("doRowExpand"),
	COL_APPEND("doColAppend");
	String name;
	TableCommandEnum(String name){
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
