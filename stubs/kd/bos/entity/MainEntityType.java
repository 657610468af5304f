// Stand-in for the host platform's type kd.bos.entity.MainEntityType.
package kd.bos.entity;

/** The main entity type of a form, with the application it belongs to. */
public class MainEntityType extends EntityType {

    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
