// Stand-in for the outside integration hub (isc/iscb): what the hub holds. Tables of the other systems it
// connects, by the number of their metadata schema (rows of column -> value, which a test fills), the services
// called on them, by their data source number, and every request it was sent. A schema named "table@epm" is a
// table of this module's own database.
package standin.isc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IntegrationHub {

    private static final Map<String, List<Map<String, Object>>> TABLES = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private IntegrationHub() {
    }

    /** The rows of an outside system's table (made empty on first use). */
    public static List<Map<String, Object>> table(String schemaNumber) {
        return TABLES.computeIfAbsent(schemaNumber, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Every request, as "Service.method(arguments)", oldest first. */
    public static List<String> requests() {
        return REQUESTS;
    }

    static void record(String request) {
        REQUESTS.add(request);
    }
}
