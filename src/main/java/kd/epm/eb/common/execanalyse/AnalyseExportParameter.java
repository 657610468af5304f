package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds a list of enabled row indexes, a map from a key to a list of members for the first row, a
 * main dimension key and a list of query members to replace.
 */
public class AnalyseExportParameter {
    /**
     * This starts as an empty list, so callers can add to it without a null check. The other three
     * fields stay null until set, and setEnableRowIndex(null) drops the guarantee.
     */
    private List<Integer> enableRowIndex = new ArrayList<>();
    private Map<String, List<String>> firstRowMemberMap;
    private String mainDimKey;
    private List<String> toReplaceQueryMembers;

    public List<Integer> getEnableRowIndex() {
        return enableRowIndex;
    }

    public void setEnableRowIndex(List<Integer> enableRowIndex) {
        this.enableRowIndex = enableRowIndex;
    }

    public Map<String, List<String>> getFirstRowMemberMap() {
        return firstRowMemberMap;
    }

    public void setFirstRowMemberMap(Map<String, List<String>> firstRowMemberMap) {
        this.firstRowMemberMap = firstRowMemberMap;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public void setMainDimKey(String mainDimKey) {
        this.mainDimKey = mainDimKey;
    }

    public List<String> getToReplaceQueryMembers() {
        return toReplaceQueryMembers;
    }

    public void setToReplaceQueryMembers(List<String> toReplaceQueryMembers) {
        this.toReplaceQueryMembers = toReplaceQueryMembers;
    }

}
