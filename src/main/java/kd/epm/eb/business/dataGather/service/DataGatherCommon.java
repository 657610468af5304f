package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;

/**
 * Shared helpers of a data gather run: the thread-local state that the mapping steps hand to each
 * other, the "ERR!" convention for failed mappings, and the ordering of dimension members.
 */
public class DataGatherCommon {

    /** Initial size for the collections of a run. */
    public static final int initSize = 16;

    /** Prefix of a mapping result that is a failure message instead of a member number. */
    public static final String ERR_PREFIX = "ERR!";

    /** Ids of the ledger members listed by the member mapping being matched. */
    public static final ThreadLocal<List<Long>> MEMBER_ID_LIST = new ThreadLocal<>();
    /** Numbers of the ledger members within the range of the mapping line being matched. */
    public static final ThreadLocal<Set<String>> GL_SUB_MEMBERS = new ThreadLocal<>();
    /** Key of the ledger type range the current mapping line reads. */
    public static final ThreadLocal<String> GL_TYPE_KEY = new ThreadLocal<>();
    /** Positions of members in the type range lists, by type key, for range lookups. */
    public static final ThreadLocal<Map<String, List<Integer>>> INDEX_LIST = new ThreadLocal<>();

    /**
     * Holds only static members and is not meant to be instantiated.
     */
    private DataGatherCommon() {
    }

    /**
     * Wraps a failure message so that callers can tell it from a member number: "ERR!message".
     */
    public static String getNoMatchInfo(String message) {
        // A null message gives "ERR!" alone; for example "no match" becomes "ERR!no match".
        return ERR_PREFIX + (message == null ? "" : message);
    }

    /**
     * Members that gathered ledger data takes in the dimensions the scheme does not map: entity
     * input of the reporting process, actual data, the current period's change, no internal
     * company, and the money metric. Other dimensions take their "None" member.
     */
    private static final Map<String, String> DEFAULT_MEMBERS = new HashMap<>(initSize);

    static {
        // The map is filled only here and is only read afterwards.
        DEFAULT_MEMBERS.put("Process", "IRpt");
        DEFAULT_MEMBERS.put("Scenario", "Actual");
        DEFAULT_MEMBERS.put("DataType", "Actual");
        DEFAULT_MEMBERS.put("InternalCompany", "ICNone");
        DEFAULT_MEMBERS.put("ChangeType", "CurrentPeriod");
        DEFAULT_MEMBERS.put("AuditTrail", "EntityInput");
        DEFAULT_MEMBERS.put("Metric", "Money");
        DEFAULT_MEMBERS.put("Version", "NoneVersion");
    }

    /**
     * Keys are case-sensitive. A key without a default gets "None" plus the key, e.g. "Entity"
     * gives "NoneEntity", and null gives "Nonenull".
     */
    public static String getDefaultDimNumber(String dimKey) {
        String member = DEFAULT_MEMBERS.get(dimKey);
        return member != null ? member : "None" + dimKey;
    }

    /**
     * Puts the mapped members in the order of the model's dimensions; dimensions without a value
     * are left out.
     */
    public static LinkedHashMap<String, String> getDimValuesLinkedHashMap(List<String> allDimKey, Map<String, String> ebDimMap) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>(initSize);
        // Null inputs give an empty map instead of failing.
        if (allDimKey == null || ebDimMap == null) {
            return result;
        }
        // Iterating allDimKey, not ebDimMap, fixes the order and drops keys of ebDimMap that are
        // not model dimensions.
        for (String dimKey : allDimKey) {
            String value = ebDimMap.get(dimKey);
            if (value != null) {
                result.put(dimKey, value);
            }
        }
        return result;
    }

    /**
     * The members of a row in the order of the given dimensions; a dimension missing from the row
     * gives null at its place.
     */
    public static String[] getDimValueByDimOrd(List<String> allDimKey, LinkedHashMap<String, String> ebDimMap) {
        // allDimKey must not be null. The array always has its size, so positions match the
        // dimension list.
        String[] result = new String[allDimKey.size()];
        for (int i = 0; i < allDimKey.size(); i++) {
            result[i] = ebDimMap == null ? null : ebDimMap.get(allDimKey.get(i));
        }
        return result;
    }

    /**
     * Serializes the ordered dimension map as JSON, the form the middle table keeps and the save
     * step parses back into an ordered map.
     */
    public static String conform2Str(LinkedHashMap<String, String> ebDimMap) {
        // No map gives an empty string rather than the text "null".
        return ebDimMap == null ? "" : JSON.toJSONString(ebDimMap);
    }

    /**
     * Logs a step of the run; with a start time (from System.nanoTime) the elapsed milliseconds are
     * added.
     */
    public static void doLogWithTime(long beginTime, String info, Log log) {
        // 0 or less means no start time. Only a System.nanoTime value gives a meaningful elapsed
        // time, since it is not a wall-clock time.
        if (beginTime > 0) {
            // Integer division truncates: 2,600,000 ns logs as 2 ms.
            long costMs = (System.nanoTime() - beginTime) / 1000000L;
            log.info("DataGather: " + info + " cost(ms):" + costMs);
        } else {
            log.info("DataGather: " + info);
        }
    }

    /**
     * The ledger organisation ids of the gather source.
     */
    public static List<Long> getGlOrgIds(DataGatherGL glGather) {
        List<Long> ids = new ArrayList<>(initSize);
        if (glGather != null && glGather.getGlOrgs() != null) {
            for (DataGatherGLMember org : glGather.getGlOrgs()) {
                // Organisations without an id are skipped; a repeated id is kept twice.
                if (org != null && org.getId() != null) {
                    ids.add(org.getId());
                }
            }
        }
        return ids;
    }

    /**
     * The numbers (or names) of the ledger organisations of the gather source.
     */
    public static Set<String> getGlOrgNameOrNums(DataGatherGL glGather, boolean isNumber) {
        Set<String> result = new HashSet<>(initSize);
        if (glGather != null && glGather.getGlOrgs() != null) {
            Collection<DataGatherGLMember> orgs = glGather.getGlOrgs();
            for (DataGatherGLMember org : orgs) {
                if (org != null) {
                    // A missing number or name adds null to the set once; repeated values
                    // collapse.
                    result.add(isNumber ? org.getNumber() : org.getName());
                }
            }
        }
        return result;
    }
}
