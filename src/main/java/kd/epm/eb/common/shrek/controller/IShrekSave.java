package kd.epm.eb.common.shrek.controller;

import java.io.Closeable;

/**
 * Collects cells to write to a cube; they are written when it is closed.
 */
public interface IShrekSave extends Closeable {

    /** Adds a cell: its member of each dimension (in the save's dimension order) and its value. */
    void add(String[] members, Object value);

    /**
     * Declared without IOException, so a try-with-resources over a save needs no catch.
     */
    @Override
    void close();
}
