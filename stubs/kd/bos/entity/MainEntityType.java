// Stand-in for the host platform's type kd.bos.entity.MainEntityType.
package kd.bos.entity;

/** The main entity type of a form, with the application it belongs to. */
public class MainEntityType extends EntityType {

    private String appId;
    private String mainOrg;


    public MainEntityType(String name) {
        super(name);
    }

    /** The field holding the entity's main business org, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
