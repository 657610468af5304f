package kd.epm.eb.common.analysereport.pojo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State of one variable import: the numbers of referenced objects are swapped for indexes while the rows are
 * read, and resolved again once the target objects are known.
 */
public class VarImportContext {
    /** entity name, then index, then the referenced object's number */
    private Map<String, Map<Long, String>> indexNumberMap = new HashMap<>(16);

    public Map<String, Map<Long, String>> getIndexNumberMap() {
        return indexNumberMap;
    }

    public void setIndexNumberMap(Map<String, Map<Long, String>> indexNumberMap) {
        this.indexNumberMap = indexNumberMap;
    }

    /** The indexes and numbers registered for that entity. */
    public Map<Long, String> getIndexNumberMap(String entityName) {
        // Even a lookup creates the entity's map when it is missing, so reading leaves an empty
        // entry behind. The map keeps registration order.
        return indexNumberMap.computeIfAbsent(entityName, k -> new LinkedHashMap<>(16));
    }

    /** Registers a referenced number of that entity and gives its index; the same number keeps its index. */
    public Long putFieldNumber(String entityName, String number) {
        Map<Long, String> numbers = getIndexNumberMap(entityName);
        for (Map.Entry<Long, String> e : numbers.entrySet()) {
            // This is a linear scan over the entity's numbers. Null counts as a number and matches
            // only null.
            if (e.getValue() == null ? number == null : e.getValue().equals(number)) {
                return e.getKey();
            }
        }
        // Indexes start at 1 and follow the count of numbers registered so far: "A" gets 1, then
        // "B" gets 2, and "A" again returns 1.
        Long index = (long) numbers.size() + 1;
        numbers.put(index, number);
        return index;
    }
}
