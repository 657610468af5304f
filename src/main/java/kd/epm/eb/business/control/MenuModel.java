/*
 * Serializable bean describing one menu entry that can open a bill form, together with the owning
 * application's identifiers and name and the cloud name. It has no logic: each field is read and
 * written only through its getter and setter and stays null until it is set.
 */
package kd.epm.eb.business.control;

import java.io.Serializable;

/**
 * 可打开某个单据的列表菜单：菜单 id 与名称、单据标识、所属应用（内码、编码、名称）及云名称。
 */
public class MenuModel implements Serializable {

    /**
     * Fixed serial version, so serialized instances keep deserializing across builds as long as
     * the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String menuId;

    private String name;

    private String billFormId;

    private String appFid;

    private String appNumber;

    private String appName;

    private String cloudName;

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getAppFid() {
        return appFid;
    }

    public void setAppFid(String appFid) {
        this.appFid = appFid;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }
}
