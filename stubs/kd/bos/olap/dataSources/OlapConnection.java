// Stand-in for the host platform's type kd.bos.olap.dataSources.OlapConnection.
package kd.bos.olap.dataSources;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A connection to the in-process multidimensional store. The connection string is
 * "Server=...;Catalog=cube" (or only the cube name); the server defaults to the setting
 * {@code olap.server} (localhost when unset). The catalog names the cube commands work on.
 */
public class OlapConnection implements Closeable {

    public static final String SERVER_PROPERTY = "olap.server";

    private final String connectionString;
    private final String server;
    private final String catalog;
    private boolean open;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
        Map<String, String> parts = parse(connectionString);
        String s = parts.get("server");
        this.server = s != null ? s : System.getProperty(SERVER_PROPERTY, "localhost");
        String c = parts.get("catalog");
        if (c == null) {
            c = parts.get("cube");
        }
        this.catalog = c != null ? c : (connectionString != null && !connectionString.contains("=") ? connectionString.trim() : null);
    }

    public OlapConnection(String server, String catalog) {
        this.server = server == null ? System.getProperty(SERVER_PROPERTY, "localhost") : server;
        this.catalog = catalog;
        this.connectionString = "Server=" + this.server + ";Catalog=" + catalog;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null) {
            return out;
        }
        for (String part : text.split(";")) {
            int i = part.indexOf('=');
            if (i > 0) {
                out.put(part.substring(0, i).trim().toLowerCase(), part.substring(i + 1).trim());
            }
        }
        return out;
    }

    public void Open() {
        if (catalog == null || catalog.isEmpty()) {
            throw new OlapServerRuntimeException("no cube named in connection: " + connectionString);
        }
        open = true;
    }

    public void open() {
        Open();
    }

    public void Close() {
        open = false;
    }

    @Override
    public void close() {
        Close();
    }

    public boolean isOpen() {
        return open;
    }

    public String getServer() {
        return server;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getConnectionString() {
        return connectionString;
    }

    /** The cube this connection works on. */
    OlapCube cube(String name) {
        if (!open) {
            throw new OlapServerRuntimeException("connection is not open: " + connectionString);
        }
        return OlapCube.get(name != null && !name.isEmpty() ? name : catalog);
    }
}
