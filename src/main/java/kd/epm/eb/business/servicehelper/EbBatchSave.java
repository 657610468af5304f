package kd.epm.eb.business.servicehelper;

import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.model.BgData;

/**
 * Saves budget data to a cube in batches: cells are gathered and written every batch size and on
 * flush, with the save command given on open (dimensions, measure, incremental or not).
 */
public class EbBatchSave {

    /**
     * Once 5000 cells are gathered a write happens, so 12,000 adds make two writes and leave 2,000
     * for flush.
     */
    private static final int BATCH_SIZE = 5000;

    private OlapConnection connection;
    private SaveCommandInfo command;
    private CellSet cells;
    private int saved;

    /**
     * Opens the connection to the cube.
     */
    public void open(String cubeNumber, SaveCommandInfo command) {
        // command must be set before newCellSet, which reads its dimensions and measures.
        this.command = command;
        this.connection = EbOlapServiceHelper.getOlapConnection(cubeNumber);
        this.connection.Open();
        this.cells = newCellSet();
    }

    private CellSet newCellSet() {
        return new CellSet(command.getDimensions(), command.getMeasures());
    }

    /**
     * Adds the value of one data row, its members taken in the given dimension order.
     */
    public void add(List<String> dimNumbers, BgData data) {
        // cells is null before open and after close, so an add then throws.
        if (cells == null) {
            throw new IllegalStateException("batch save is not open");
        }
        // Members are placed by position, so dimNumbers must list dimensions in the command's
        // order.
        String[] members = new String[dimNumbers.size()];
        for (int i = 0; i < members.length; i++) {
            members[i] = data.getMemberNumber(dimNumbers.get(i));
        }
        // Only the first measure is written.
        cells.set(members, command.getMeasures()[0], data.getValue());
        if (cells.getCount() >= BATCH_SIZE) {
            flush();
        }
    }

    /**
     * Writes the cells gathered so far.
     */
    public void flush() {
        // Nothing is written before open, after close or for an empty batch.
        if (cells == null || cells.isEmpty()) {
            return;
        }
        // saved sums what executeSave reports over all batches.
        saved += new OlapCommand(connection, command).executeSave(cells);
        // A fresh set for each batch, so cells already written are not sent again.
        cells = newCellSet();
    }

    public int getSaved() {
        return saved;
    }

    /**
     * Closes the connection; cells not flushed are dropped.
     */
    public void close() {
        // Cells not flushed are dropped, and a later add throws.
        cells = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
