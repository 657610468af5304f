// Stand-in for the host platform's type kd.bos.metadata.entity.EntityMetadata.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

/** An entity's design: its root entity (with operations). */
public class EntityMetadata extends AbstractMetadata {

    private final MainEntity rootEntity = new MainEntity();


    public EntityMetadata(String number) {
        setKey(number);
        rootEntity.setKey(number);
    }

    public MainEntity getRootEntity() {
        return rootEntity;
    }
}
