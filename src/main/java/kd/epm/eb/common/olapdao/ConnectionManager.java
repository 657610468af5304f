package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * Opens connections to cubes.
 */
public final class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /** An open connection to the cube on the server. */
    public OlapConnection getConnection(String server, String cube) {
        // Every call opens a new connection. Nothing here caches or closes it, so the caller owns
        // it.
        OlapConnection conn = new OlapConnection(server, cube);
        conn.open();
        return conn;
    }

    /** An open connection to the cube on the server at the url (the user and password are the server's). */
    public OlapConnection getConnection(String url, String user, String password, String cube) {
        // The user and password are not used; the url goes in as the server, so this equals
        // getConnection(url, cube).
        return getConnection(url, cube);
    }
}
