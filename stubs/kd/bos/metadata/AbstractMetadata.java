// Stand-in for the host platform's type kd.bos.metadata.AbstractMetadata.
package kd.bos.metadata;

/** Design metadata of a form or an entity: its id and number. */
public abstract class AbstractMetadata {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
