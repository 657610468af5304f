// Stand-in for the host platform's type kd.bos.metadata.entity.businessfield.BasedataField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

/** A base-data reference field's design: the entity referred to and the property shown. */
public class BasedataField extends Field<BasedataProp> {

    private String baseEntityId;
    private String displayProp = "name";
    private boolean viewDetail = true;

    @Override
    public String getType() {
        return "basedata";
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public boolean isViewDetail() {
        return viewDetail;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }
}
