// Stand-in for the host platform's type kd.bos.olap.dataSources.MetadataCommandInfo.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * Creates, alters, drops or lists metadata. For members the owner is "cube.dimension"; for a
 * dimension it is the cube.
 */
public class MetadataCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;

    private CommandTypes action = CommandTypes.create;
    private MetadataTypes metadataType = MetadataTypes.Member;
    private String ownerUniqueName;
    private final List<MetadataItem> items = new ArrayList<>();

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "MetadataCommandInfo{action=" + action + ", type=" + metadataType + ", owner=" + ownerUniqueName
                + ", items=" + items + "}";
    }
}
