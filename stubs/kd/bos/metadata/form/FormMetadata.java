// Stand-in for the host platform's type kd.bos.metadata.form.FormMetadata.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

/** A form's design: the id of the entity it edits. */
public class FormMetadata extends AbstractMetadata {

    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
