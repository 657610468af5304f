// Stand-in for the host platform's type kd.bos.olap.dataSources.MetadataItem.
package kd.bos.olap.dataSources;

import java.io.Serializable;

/** One object (member, dimension...) named in a metadata command. */
public class MetadataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private final OlapProperties properties = new OlapProperties();


    public MetadataItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OlapProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name + properties;
    }
}
