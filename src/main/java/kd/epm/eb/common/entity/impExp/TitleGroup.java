/*
 * Names a run of positions from beginIndex to endIndex under groupName; ExportSheetInfo keeps a
 * list of these beside its titles.
 */
package kd.epm.eb.common.entity.impExp;

public class TitleGroup {
    private int beginIndex;
    private int endIndex;
    private String groupName;

    public TitleGroup() {
    }

    /**
     * Arguments come name first, then begin, then end; the no-argument constructor leaves both
     * indexes 0 and the name null.
     */
    public TitleGroup(String groupName, int beginIndex, int endIndex) {
        this.groupName = groupName;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

}
