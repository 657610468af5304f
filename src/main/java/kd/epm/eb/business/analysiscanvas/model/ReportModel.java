/*
 * Report component state: the template id held as text, extra dimensions, cell edits, sandbox
 * member changes, the sheet data and front-end commands. Every field is null until set.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONArray;
import java.util.List;
import java.util.Map;

/**
 * 报表组件的模型：模板 tempId、其余维度、前端修改的单元格 changeCells、沙盘变更成员、表格数据与前端指令。
 */
public class ReportModel extends BaseModel {

    private String tempId;

    private List<DimensionModel> dims;

    /**
     * A list of maps here, unlike TableModel, where changeCells is a single map keyed by cell.
     */
    private List<Map<String, Object>> changeCells;

    private List<Map<String, Object>> changeMembers;

    /**
     * The table data is kept as one string rather than as a JSON object.
     */
    private String data;

    /**
     * Unlike TableModel, this class has no addCommand, so callers build this JSONArray themselves
     * and it stays null until set.
     */
    private JSONArray commands;

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public List<Map<String, Object>> getChangeCells() {
        return changeCells;
    }

    public void setChangeCells(List<Map<String, Object>> changeCells) {
        this.changeCells = changeCells;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public JSONArray getCommands() {
        return commands;
    }

    public void setCommands(JSONArray commands) {
        this.commands = commands;
    }
}
