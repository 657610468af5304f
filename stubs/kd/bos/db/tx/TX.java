// Stand-in for the host platform's type kd.bos.db.tx.TX: starts transactions on the embedded database. required()
// takes part in the thread's open transaction or starts one; requiresNew() always starts its own.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public final class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        TXHandle cur = CURRENT.get();
        TXHandle h;
        if (cur != null) {
            h = new TXHandle(name, cur.getConnection(), false, cur);
        } else {
            h = new TXHandle(name, open(), true, null);
        }
        CURRENT.set(h);
        return h;
    }

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        TXHandle h = new TXHandle(name, open(), true, CURRENT.get());
        CURRENT.set(h);
        return h;
    }

    /** The connection of the thread's open transaction, or null when none is open. */
    public static Connection currentConnection() {
        TXHandle h = CURRENT.get();
        return h == null ? null : h.getConnection();
    }

    /**
     * Registers work undoing an in-memory change (of the ORM store) made in the thread's open transaction; it
     * runs if the transaction rolls back. Without an open transaction the change stands and nothing is kept.
     */
    public static void onRollback(Runnable action) {
        TXHandle h = CURRENT.get();
        if (h != null) {
            h.addUndo(action);
        }
    }

    public static boolean isInTransaction() {
        return CURRENT.get() != null;
    }

    static void pop(TXHandle h) {
        if (CURRENT.get() == h) {
            TXHandle outer = h.getOuter();
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }

    private static Connection open() {
        try {
            Connection c = DB.newConnection();
            c.setAutoCommit(false);
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open a transaction: " + e.getMessage(), e);
        }
    }
}
