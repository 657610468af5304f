/*
 * A serializable holder for one budget-control log entry with no logic of its own: every field has
 * a plain getter and setter, unset fields stay null, 0 or false, and nothing keeps detail,
 * detailMap and detailMapTitle consistent with each other.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of the budget-control log: its type, result, tips, message and details.
 */
public class ControlLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private int result;
    private String tips;
    private String showMessage;
    /**
     * One detail view built from CommonShowDetail, with its tables by key.
     */
    private CommonShowDetail detail;
    private int lineCount;
    private boolean findParent;
    private String detailMapTitle;
    /**
     * Several detail views by key, with detailMapTitle as the heading over them.
     */
    private Map<String, CommonShowDetail> detailMap;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getShowMessage() {
        return showMessage;
    }

    public void setShowMessage(String showMessage) {
        this.showMessage = showMessage;
    }

    public CommonShowDetail getDetail() {
        return detail;
    }

    public void setDetail(CommonShowDetail detail) {
        this.detail = detail;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public boolean isFindParent() {
        return findParent;
    }

    public void setFindParent(boolean findParent) {
        this.findParent = findParent;
    }

    public String getDetailMapTitle() {
        return detailMapTitle;
    }

    public void setDetailMapTitle(String detailMapTitle) {
        this.detailMapTitle = detailMapTitle;
    }

    public Map<String, CommonShowDetail> getDetailMap() {
        return detailMap;
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes to it show through getDetailMap.
     */
    public void setDetailMap(Map<String, CommonShowDetail> detailMap) {
        this.detailMap = detailMap;
    }
}
