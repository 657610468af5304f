/*
 * Describes one block of columns in the import/export sheet for the bill header or one of its
 * entries. The three maps are final LinkedHashMaps that callers fill in place through the getters,
 * so columns, child entries and group titles come back in the order they were added. Child entries
 * are themselves BillColGroup objects, so a bill with entries forms a tree of groups, each with
 * its own begin and end index.
 */
package kd.epm.eb.business.billimpexp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据（或其分录）在导入导出表格中的列组：组标识 groupKey（单据或分录标识）、标题、是否必录，
 * 本组字段列 baseCols（字段 key -> 列，保持元数据顺序）、下级分录 childEntrys，
 * 以及在表格中的起止列（endIndex 为最后一列的下一列）和字段分组的标题 colGroupInfo。
 */
public class BillColGroup {

    private String groupKey;

    private String title;

    private boolean mustInput;

    private boolean showEntryColGroup;

    private int beginIndex;

    private int endIndex;

    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);

    private final Map<String, BillColGroup> childEntrys = new LinkedHashMap<>(4);

    private final Map<String, String> colGroupInfo = new LinkedHashMap<>(4);

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isShowEntryColGroup() {
        return showEntryColGroup;
    }

    public void setShowEntryColGroup(boolean showEntryColGroup) {
        this.showEntryColGroup = showEntryColGroup;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public void setBeginIndex(int beginIndex) {
        this.beginIndex = beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    /**
     * Returns the live map, not a copy, so a column put here belongs to this group directly.
     */
    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    /**
     * Returns the live map; adding a group here nests it one level under this one.
     */
    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }

    public Map<String, String> getColGroupInfo() {
        return colGroupInfo;
    }
}
