// Stand-in for the outside consolidation product (fi/bcm): its data, one cube per consolidation model number (a cube
// of the platform stand-in, kd.bos.olap, named "bcm:" + the model number), which a test fills. Its models,
// dimensions and members are kept in the store (bcm_model, bcm_dimension, and the member entity its dimension
// names in "memberform").
package standin.bcm;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.olap.dataSources.OlapCube;

public final class ConsolidationCube {

    /** The one measure of a consolidation cube. */
    static final String MEASURE = "value";

    private ConsolidationCube() {
    }

    /** Adds a cell's value to the model's cube: dimension/member pairs, then the value. */
    public static void put(String modelNumber, BigDecimal value, String... dimMembers) {
        Map<String, String> members = new LinkedHashMap<>();
        for (int i = 0; i + 1 < dimMembers.length; i += 2) {
            members.put(dimMembers[i], dimMembers[i + 1]);
        }
        cube(modelNumber).save(members, MEASURE, value, true);
    }

    static OlapCube cube(String modelNumber) {
        return OlapCube.get("bcm:" + modelNumber);
    }
}
