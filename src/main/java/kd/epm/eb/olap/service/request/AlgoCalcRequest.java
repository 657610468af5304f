/*
 * Carries the inputs of a calculation run: model and dataset ids, a member scope keyed by string,
 * string-keyed view ids, the rules and the run options. QueryBizTemplate copies model, dataset,
 * members, views and options into a query and passes the rules beside it. Getters return the
 * stored objects themselves, and setters store the given reference, null included.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A calculation request: the business rules to run over a member scope of one dataset.
 */
public class AlgoCalcRequest implements java.io.Serializable {

    private Long modelId;
    private Long datasetId;
    private Map<String, Set<String>> memberInfo = new HashMap<>(8);
    private Map<String, Long> viewMap = new HashMap<>(8);
    private List<RuleDto> rules = new ArrayList<>(8);
    /**
     * Null unless set; among the constructors only the five-argument one with Options fills it.
     */
    private Options options;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public AlgoCalcRequest() {
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        // Null rules become an empty list, so getRules is non-null after any constructor;
        // memberInfo is kept as given, null included.
        this.rules = rules == null ? new ArrayList<RuleDto>(0) : rules;
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        this(modelId, datasetId, memberInfo, rules);
        this.options = options;
    }

    /**
     * viewMap replaces the empty default, so a null argument leaves viewMap null; note that it
     * comes before memberInfo in this signature.
     */
    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this(modelId, datasetId, memberInfo, rules);
        this.viewMap = viewMap;
    }

    @Override
    public String toString() {
        // Prints only the number of rules, and leaves out views and options.
        return "AlgoCalcRequest{modelId=" + modelId + ", datasetId=" + datasetId + ", memberInfo=" + memberInfo + ", rules=" + (rules == null ? 0 : rules.size()) + "}";
    }

}
