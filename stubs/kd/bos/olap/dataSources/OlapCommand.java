// Stand-in for the host platform's type kd.bos.olap.dataSources.OlapCommand.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;

/** Runs one command on the cube of a connection. */
public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo commandInfo;

    public OlapCommand(OlapConnection connection, CommandInfo commandInfo) {
        if (connection == null) {
            throw new OlapServerRuntimeException("no connection");
        }
        if (commandInfo == null) {
            throw new OlapServerRuntimeException("no command");
        }
        this.connection = connection;
        this.commandInfo = commandInfo;
    }

    public OlapConnection getConnection() {
        return connection;
    }

    public CommandInfo getCommandInfo() {
        return commandInfo;
    }

    private OlapCube cube() {
        return connection.cube(commandInfo.getCube());
    }

    /** Runs a query and gives its rows. */
    public OlapDataReader ExecuteReader() {
        if (!(commandInfo instanceof SelectCommandInfo)) {
            throw new OlapServerRuntimeException("not a query: " + commandInfo);
        }
        SelectCommandInfo select = (SelectCommandInfo) commandInfo;
        List<Object[]> rows = cube().select(select.getDimensions(), select.getMeasures(), select.getFilter(),
                select.isExcludeNull());
        List<String> columns = new ArrayList<>(select.getMeasures());
        columns.addAll(select.getDimensions());
        return new OlapDataReader(columns, rows);
    }

    public OlapDataReader executeReader() {
        return ExecuteReader();
    }

    /** Runs a save, delete, metadata or computing command; gives the number of cells or items touched. */
    public int ExecuteNonQuery() {
        if (commandInfo instanceof SaveCommandInfo) {
            return save((SaveCommandInfo) commandInfo);
        }
        if (commandInfo instanceof DeleteCommandInfo) {
            return cube().delete(((DeleteCommandInfo) commandInfo).getFilter());
        }
        if (commandInfo instanceof MetadataCommandInfo) {
            return metadata((MetadataCommandInfo) commandInfo);
        }
        if (commandInfo instanceof ComputingCommandInfo) {
            return OlapFormulaRunner.run(cube(), (ComputingCommandInfo) commandInfo);
        }
        if (commandInfo instanceof SelectCommandInfo) {
            throw new OlapServerRuntimeException("a query is run with ExecuteReader: " + commandInfo);
        }
        throw new OlapServerRuntimeException("unknown command: " + commandInfo);
    }

    public int executeNonQuery() {
        return ExecuteNonQuery();
    }

    /** Writes the given cells with this save command's settings. */
    public int executeSave(CellSet cells) {
        if (!(commandInfo instanceof SaveCommandInfo)) {
            throw new OlapServerRuntimeException("not a save: " + commandInfo);
        }
        ((SaveCommandInfo) commandInfo).setCellSet(cells);
        return save((SaveCommandInfo) commandInfo);
    }

    private int save(SaveCommandInfo save) {
        OlapCube cube = cube();
        int n = 0;
        String[] dims = save.getDimensions();
        String[] measures = save.getMeasures();
        for (Object[] row : save.getRows()) {
            Map<String, String> members = new LinkedHashMap<>();
            for (int i = 0; i < dims.length; i++) {
                members.put(dims[i], row[i] == null ? null : row[i].toString());
            }
            for (int j = 0; j < measures.length; j++) {
                cube.save(members, measures[j], row[dims.length + j], save.isIncrement());
            }
            n++;
        }
        CellSet cells = save.getCellSet();
        if (cells != null) {
            String[] cdims = cells.getDimensions();
            String[] cmeasures = cells.getMeasures();
            for (String[] cellMembers : cells.getMembers()) {
                Map<String, String> members = new LinkedHashMap<>();
                for (int i = 0; i < cdims.length; i++) {
                    members.put(cdims[i], cellMembers[i]);
                }
                Object[] values = cells.getValues(cellMembers);
                for (int j = 0; j < cmeasures.length; j++) {
                    cube.save(members, cmeasures[j], values[j], save.isIncrement());
                }
                n++;
            }
        }
        return n;
    }

    private int metadata(MetadataCommandInfo meta) {
        String owner = meta.getOwnerUniqueName();
        String cubeName = commandInfo.getCube();
        String dimension = null;
        if (owner != null) {
            int dot = owner.indexOf('.');
            if (dot >= 0) {
                cubeName = owner.substring(0, dot);
                dimension = owner.substring(dot + 1);
            } else if (meta.getMetadataType() == kd.bos.olap.metadata.MetadataTypes.Dimension) {
                cubeName = owner;
            } else {
                dimension = owner;
            }
        }
        OlapCube cube = connection.cube(cubeName);
        cube.getProperties().putAll(meta.getProperties());
        int n = 0;
        switch (meta.getMetadataType()) {
            case Cube:
                if (meta.getAction() == kd.bos.olap.common.CommandTypes.drop) {
                    OlapCube.drop(cube.getName());
                }
                return 1;
            case Dimension:
                for (MetadataItem item : meta.getItems()) {
                    if (meta.getAction() == kd.bos.olap.common.CommandTypes.drop) {
                        cube.removeDimension(item.getName());
                    } else {
                        cube.addDimension(item.getName());
                    }
                    n++;
                }
                return n;
            default:
                if (dimension == null) {
                    throw new OlapServerRuntimeException("member command without dimension: " + meta);
                }
                if (meta.getAction() == kd.bos.olap.common.CommandTypes.select) {
                    meta.getItems().clear();
                    meta.getItems().addAll(cube.getMembers(dimension));
                    return meta.getItems().size();
                }
                for (MetadataItem item : meta.getItems()) {
                    if (meta.getAction() == kd.bos.olap.common.CommandTypes.drop) {
                        cube.removeMember(dimension, item.getName());
                    } else {
                        MemberMetadataItem member = item instanceof MemberMetadataItem ? (MemberMetadataItem) item
                                : new MemberMetadataItem(item.getName());
                        if (item != member) {
                            member.getProperties().putAll(item.getProperties());
                        }
                        cube.putMember(dimension, member);
                    }
                    n++;
                }
                return n;
        }
    }
}
