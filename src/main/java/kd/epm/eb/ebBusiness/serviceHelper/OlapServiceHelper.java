package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.DeleteCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;

/**
 * Reads and writes cube cells by cube number through the platform's OLAP connection.
 */
public class OlapServiceHelper {

    /**
     * Shared by all calls; only saveData logs, and only when asked.
     */
    private static final Log log = LogFactory.getLog(OlapServiceHelper.class);

    /**
     * A connection to the cube; the server comes from the setting olap.server.
     */
    public static OlapConnection getOlapConnection(String cube) {
        return new OlapConnection(null, cube);
    }

    /**
     * Runs a select on a cube and gives each row as [measures..., dimension members...], the
     * order the reader fills them in.
     */
    public static List<Object[]> query(String cube, SelectCommandInfo queryInfo) {
        List<Object[]> rows = new ArrayList<>(16);
        OlapConnection conn = null;
        OlapDataReader reader = null;
        try {
            // Each call opens its own connection and closes it in finally, so nothing is held
            // between calls.
            conn = getOlapConnection(cube);
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            reader = cmd.ExecuteReader();
            // One slot per dimension and per measure, e.g. 3 dimensions and 1 measure give arrays
            // of 4.
            int width = queryInfo.getDimensions().size() + queryInfo.getMeasures().size();
            while (reader.next()) {
                Object[] values = new Object[width];
                reader.getValues(values);
                rows.add(values);
            }
        } finally {
            // The reader is closed before the connection it reads from; either is null if the try
            // failed before it was made.
            if (reader != null) {
                reader.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return rows;
    }

    /**
     * Queries the cube of the builder; the result's columns are the measures then the selected
     * dimensions, by name.
     */
    public static MDResultSet queryData(SQLBuilder builder) {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.setDimensions(Arrays.asList(builder.getSelectField()));
        queryInfo.addMeasures(builder.getMeasures());
        for (Map.Entry<String, String[]> e : builder.getFilterMap().entrySet()) {
            queryInfo.addFilter(e.getKey(), e.getValue());
        }
        // Asks the cube to leave out cells without a value, so the result may have fewer rows than
        // member combinations.
        queryInfo.setExcludeNull(Boolean.TRUE);
        List<Object[]> rows = query(builder.getCubeNumber(), queryInfo);
        String[] measures = builder.getMeasures();
        String[] dims = builder.getSelectField();
        // Column order must match the rows from query, e.g. measures [amt] and dims [Account,
        // Period] put amt at 0, Account at 1 and Period at 2.
        String[] columns = new String[measures.length + dims.length];
        System.arraycopy(measures, 0, columns, 0, measures.length);
        System.arraycopy(dims, 0, columns, measures.length, dims.length);
        return new MDResultSet(columns, rows);
    }

    /**
     * Writes the cells to the cube. With increment the values are added to the stored ones,
     * otherwise they replace them.
     *
     * @param cube      the cube number
     * @param logCells  whether the number of cells written is logged
     * @param increment whether to add to the stored values (the command's own flag counts too)
     */
    public static void saveData(SaveCommandInfo saveInfo, CellSet cells, String cube, boolean logCells, boolean increment) {
        // Nothing to write means no connection is opened.
        if (cells == null || cells.getCount() == 0) {
            return;
        }
        // Only ever sets the flag: false leaves the command's own setting, so a command already
        // set to add keeps adding.
        if (increment) {
            saveInfo.setIncrement(true);
        }
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube);
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, saveInfo);
            int n = cmd.executeSave(cells);
            if (logCells) {
                log.info("olap save " + cube + " cells:" + n);
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Clears the cells of a cube within the filter (dimension to members); an empty filter clears
     * the whole cube. Gives how many cells were cleared.
     */
    public static int deleteData(String cube, Map<String, ? extends java.util.Collection<String>> filter) {
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube);
            conn.Open();
            DeleteCommandInfo info = new DeleteCommandInfo();
            // A null filter adds no condition, like an empty one, so the whole cube is cleared.
            if (filter != null) {
                for (Map.Entry<String, ? extends java.util.Collection<String>> e : filter.entrySet()) {
                    info.addFilter(e.getKey(), e.getValue().toArray(new String[0]));
                }
            }
            return new OlapCommand(conn, info).ExecuteNonQuery();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }
}
