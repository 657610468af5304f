// Stand-in for the host platform's type kd.bos.olap.dataSources.CommandInfo.
package kd.bos.olap.dataSources;

import java.io.Serializable;

/** Base of every command sent to the multidimensional store. */
public abstract class CommandInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final OlapProperties properties = new OlapProperties();
    private String cube;

    public OlapProperties getProperties() {
        return properties;
    }

    /** The cube the command works on; when unset the connection's catalog is used. */
    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{cube=" + cube + ", properties=" + properties + "}";
    }
}
