package kd.epm.eb.business.examinev2.domain;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The data one check reads from one dataset: for each dimension, the members to read.
 */
public class ExamineDataQuery {

    /**
     * Null is accepted and kept as given.
     */
    private final Long datasetId;
    /**
     * Dimensions keep the order they were first added in. Members of one dimension are a set, so a
     * member added twice is read once.
     */
    private final Map<String, Set<String>> queryScopes = new LinkedHashMap<>(16);

    public ExamineDataQuery(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /**
     * Callers get the live map, not a copy.
     */
    public Map<String, Set<String>> getQueryScopes() {
        return queryScopes;
    }

    /**
     * Adds members to read in a dimension; a null scope leaves the dimension as it is.
     */
    public void addScope(String dimNumber, Set<String> members) {
        if (members == null) {
            return;
        }
        queryScopes.computeIfAbsent(dimNumber, k -> new HashSet<>(16)).addAll(members);
    }

    /**
     * A null member is stored like any other.
     */
    public void addMember(String dimNumber, String member) {
        queryScopes.computeIfAbsent(dimNumber, k -> new HashSet<>(16)).add(member);
    }
}
