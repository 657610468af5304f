/*
 * Holds a key, a control key, a dimension key, a main-path flag, a member list, a name and a
 * single member. Every field starts null except mainPath, which is false until set.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;

public class PathItem {
    private String key;
    private String controlKey;
    private String dimKey;
    private boolean mainPath;
    /**
     * Stored next to the single member field. The class keeps no link between them, so setting one
     * does not change the other.
     */
    private List<String> memberList;
    private String name;
    private String member;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public boolean isMainPath() {
        return mainPath;
    }

    public void setMainPath(boolean mainPath) {
        this.mainPath = mainPath;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<String> memberList) {
        this.memberList = memberList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }
}
