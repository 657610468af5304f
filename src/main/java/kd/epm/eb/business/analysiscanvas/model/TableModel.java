/*
 * Multi-dimensional table state: grouped row and column dimensions, the other dimensions,
 * metadata, cell data, edits, sandbox changes, request parameters and a command list. Commands are
 * appended through addCommand, which creates the list on first use, so callers do not need to set
 * commands first.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.epm.eb.business.analysiscanvas.query.table.TableCommandEnum;

/**
 * 多维表格组件的模型：行、列维度分组，其余维度，元数据 meta（rows/cols/hides），单元格数据 data，前端修改 changeCells（单元格键 -> “值@时间@行组@列组”），沙盘变更成员，请求参数与发给前端的指令。
 */
public class TableModel extends BaseModel {

    /**
     * The outer list holds the groups and each inner list the dimensions of one group; colDim has
     * the same shape.
     */
    private List<List<DimensionModel>> rowDim;

    private List<List<DimensionModel>> colDim;

    private List<DimensionModel> dims;

    private JSONObject meta;

    private JSONObject data;

    /**
     * A single map from cell key to edit text for the whole table, rather than a list as in
     * ReportModel.
     */
    private Map<String, Object> changeCells;

    private List<Map<String, Object>> changeMembers;

    private JSONObject reqParam;

    private JSONArray commands;

    public List<List<DimensionModel>> getRowDim() {
        return rowDim;
    }

    public void setRowDim(List<List<DimensionModel>> rowDim) {
        this.rowDim = rowDim;
    }

    public List<List<DimensionModel>> getColDim() {
        return colDim;
    }

    public void setColDim(List<List<DimensionModel>> colDim) {
        this.colDim = colDim;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Map<String, Object> getChangeCells() {
        return changeCells;
    }

    public void setChangeCells(Map<String, Object> changeCells) {
        this.changeCells = changeCells;
    }

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }

    public JSONObject getReqParam() {
        return reqParam;
    }

    public void setReqParam(JSONObject reqParam) {
        this.reqParam = reqParam;
    }

    public JSONArray getCommands() {
        return commands;
    }

    public void setCommands(JSONArray commands) {
        this.commands = commands;
    }

    /**
     * 追加一条发给前端表格的指令（指令名与参数）。
     */
    public void addCommand(TableCommandEnum command, Object param) {
        // Created lazily, so the first command works even when commands was never set or was set
        // to null.
        if (commands == null) {
            commands = new JSONArray();
        }
        // Each command becomes an object with name and param keys, the name taken from the enum's
        // getName; a null command throws NullPointerException here.
        JSONObject cmd = new JSONObject(2);
        cmd.put("name", command.getName());
        cmd.put("param", param);
        commands.add(cmd);
    }
}
