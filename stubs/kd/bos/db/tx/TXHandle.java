// Stand-in for the host platform's type kd.bos.db.tx.TXHandle: an open transaction (or a part taken in one),
// committed on close unless markRollback was called.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final Connection connection;
    private final boolean owner;
    private final TXHandle outer;
    private boolean rollback;
    private boolean closed;
    private final java.util.List<Runnable> undo = new java.util.ArrayList<>();

    TXHandle(String name, Connection connection, boolean owner, TXHandle outer) {
        this.name = name;
        this.connection = connection;
        this.owner = owner;
        this.outer = outer;
    }

    public String getName() {
        return name;
    }

    Connection getConnection() {
        return connection;
    }

    TXHandle getOuter() {
        return outer;
    }

    boolean isOwner() {
        return owner;
    }

    /** The transaction is rolled back when it closes. */
    public void markRollback() {
        rollback = true;
        if (!owner && outer != null) {
            outer.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    /** Registers work that undoes a change made in this transaction, run when it rolls back. */
    void addUndo(Runnable action) {
        TXHandle h = this;
        while (!h.owner && h.outer != null) {
            h = h.outer;
        }
        h.undo.add(action);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        try {
            if (rollback) {
                for (int i = undo.size() - 1; i >= 0; i--) {
                    undo.get(i).run();
                }
                undo.clear();
                connection.rollback();
            } else {
                undo.clear();
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("transaction " + name + " failed to end: " + e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                // the connection is left to the pool's end
            }
        }
    }
}
