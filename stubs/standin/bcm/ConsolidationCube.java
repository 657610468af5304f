// Stand-in for the outside consolidation product (fi/bcm): its data, one cube per consolidation model number, as
// cells of members by dimension number and a value, which a test fills. Its models, dimensions and members are
// kept in the store (bcm_model, bcm_dimension, and the member entity its dimension names in "memberform").
package standin.bcm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConsolidationCube {

    private static final Map<String, List<Cell>> CUBES = new ConcurrentHashMap<>();

    /** One cell: its member of each dimension and its value. */
    public static final class Cell {
        final Map<String, String> members;
        final BigDecimal value;

        Cell(Map<String, String> members, BigDecimal value) {
            this.members = members;
            this.value = value;
        }
    }

    private ConsolidationCube() {
    }

    /** Puts a cell in the model's cube: dimension/member pairs, then the value. */
    public static void put(String modelNumber, BigDecimal value, String... dimMembers) {
        Map<String, String> members = new LinkedHashMap<>();
        for (int i = 0; i + 1 < dimMembers.length; i += 2) {
            members.put(dimMembers[i], dimMembers[i + 1]);
        }
        cells(modelNumber).add(new Cell(members, value));
    }

    static List<Cell> cells(String modelNumber) {
        return CUBES.computeIfAbsent(modelNumber, k -> Collections.synchronizedList(new ArrayList<>()));
    }
}
